/*
 * Receives the mapped outcome of an asynchronous IFAA authentication.
 */
package cn.com.chinatelecom.account.biometrics.support;

public interface AuthResultCallback {

    void onResult(AuthResult result);

}
