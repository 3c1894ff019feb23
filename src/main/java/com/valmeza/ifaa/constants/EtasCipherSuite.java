package com.valmeza.ifaa.constants;

/**
 * Cipher suites offered in a sync request.
 */
public enum EtasCipherSuite {
    RSA_AES256_SHA256(1),
    ECDSA_AES256_SHA256(2);

    private final int value;

    EtasCipherSuite(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
