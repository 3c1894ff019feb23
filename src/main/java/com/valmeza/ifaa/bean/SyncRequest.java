/*
 * Carries a sync request's device flag, key exchange and offered cipher suite numbers; it has
 * setters only, so its fields are read reflectively, as JsonUtil.toJson reads every instance
 * field.
 */
package com.valmeza.ifaa.bean;

public class SyncRequest {

    private boolean syncDevice;
    private KeyExchange keyExchange;
    private int[] cipherSuites;

    public void setSyncDevice(boolean syncDevice) {
        this.syncDevice = syncDevice;
    }

    public void setKeyExchange(KeyExchange keyExchange) {
        this.keyExchange = keyExchange;
    }

    public void setCipherSuites(int[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }
}
