/*
 * Outcome of an IFAA call: code 0 is success, anything else an error code with its message.
 */
package cn.com.chinatelecom.account.biometrics.support;

public class AuthResult {

    public int code;
    public String message;

}
