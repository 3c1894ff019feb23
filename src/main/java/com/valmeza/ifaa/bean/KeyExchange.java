package com.valmeza.ifaa.bean;

/**
 * One side's random and IV for a sync session, both Base64 text.
 */
public class KeyExchange {

    private String random;
    private String masterIv;

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getMasterIv() {
        return masterIv;
    }

    public void setMasterIv(String masterIv) {
        this.masterIv = masterIv;
    }
}
