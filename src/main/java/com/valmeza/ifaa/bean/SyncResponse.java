package com.valmeza.ifaa.bean;

/**
 * The server's sync answer: keys encrypted under the session key, and its key exchange.
 */
public class SyncResponse {

    private String encIfaaKey;
    private String encHwkey;
    private String encAuthInfo;
    private KeyExchange keyExchange;

    public String getEncIfaaKey() {
        return encIfaaKey;
    }

    public String getEncHwkey() {
        return encHwkey;
    }

    public String getEncAuthInfo() {
        return encAuthInfo;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }
}
