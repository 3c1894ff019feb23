// Stand-in for the operator account SDK's session parser: pre-login JSON text to a Session.
package cn.com.chinatelecom.account.sdk.internal;

public class SessionParser {

    /**
     * Never null: text that is not a session JSON gives a Session whose result is -1.
     */
    public static Session parse(String text) {
        return new Session(text);
    }
}
