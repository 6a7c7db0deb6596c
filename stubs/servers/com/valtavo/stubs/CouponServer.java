/*
 * Stand-in for the coupon server behind the DNS-over-HTTPS resolver. It is a licence server, so it
 * always refuses: whatever name is looked up, the CNAME answer's first label is "2" (invalid).
 */
package com.valtavo.stubs;

import java.io.IOException;

public class CouponServer extends StubHttpServer {

    public CouponServer() throws IOException {
        super("/resolve", exchange -> answer(exchange, "{\"Status\":0,\"Answer\":[{\"type\":5,\"data\":\"2.refused.\"}]}"));
    }
}
