/*
 * Holds a session's AES key and IV as byte arrays fixed at construction; the getters return those
 * same arrays.
 */
package com.valmeza.ifaa.bean;

public class SessionKey {

    private final byte[] key;
    private final byte[] iv;

    public SessionKey(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }
}
