/*
 * Stand-in for the public-address endpoints (Constants.getNat) and the IP-details service
 * (Constants.IP_INFO_URL): answers the caller's own address, as plain text on /ip and as JSON,
 * with the one IP_INFO_ field it knows, on /json.
 */
package com.valtavo.stubs;

import java.io.IOException;

public class AddressServer extends StubHttpServer {

    public AddressServer() throws IOException {
        super("/", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            answer(exchange, exchange.getRequestURI().getPath().equals("/json") ? "{\"ip\":\"" + ip + "\"}" : ip + "\n");
        });
    }
}
