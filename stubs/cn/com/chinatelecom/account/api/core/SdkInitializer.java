// Stand-in for the operator account SDK's initializer: nothing to set up here.
package cn.com.chinatelecom.account.api.core;

public class SdkInitializer {

    public static void initialize() {
        // The stand-in keeps no native or network state to prepare.
    }
}
