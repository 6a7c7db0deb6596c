package com.valtavo.lite;

interface VPNProcessIface {
    void connect();
    void disconnect();
    boolean isConnected();
}
