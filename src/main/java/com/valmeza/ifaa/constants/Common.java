/*
 * Names the IFAA flow variants; HttpClient writes the value into its failure logs.
 */
package com.valmeza.ifaa.constants;

public class Common {

    public enum IFAAProcess {
        IFAA_MNO,
        IFAA_SIMPLE,
        IFAA_MNO_SDK,
        IFAA_SMS
    }
}
