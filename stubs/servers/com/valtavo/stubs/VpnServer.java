/*
 * Plain stand-in for the VPN server, on loopback UDP: it answers the handshake and sends each
 * packet back to its sender. It takes no pin and checks no licence.
 */
package com.valtavo.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VpnServer {
    private final DatagramSocket socket;

    public VpnServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread echo = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            try {
                while (true) {
                    socket.receive(packet);
                    socket.send(packet);
                    packet.setLength(65535);
                }
            } catch (IOException closed) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    /**
     * The server's address as DBHelper stores it, "ip:port".
     */
    public String address() {
        return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }
}
