/*
 * Lists the biometric kinds the MNO flow works with: fingerprint and face.
 */
package com.valmeza.mno.constants;

public class MNOCommon {

    public enum AuthTypeEnum {
        AUTHTYPE_FINGERPRINT,
        AUTHTYPE_FACE
    }
}
