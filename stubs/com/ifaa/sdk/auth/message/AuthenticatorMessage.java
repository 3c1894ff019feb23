// Stand-in for the IFAA SDK / device: a message handed to the TEE authenticator (register, authenticate
// or deregister, with the server's data).
package com.ifaa.sdk.auth.message;

public class AuthenticatorMessage {

    public static final int MSG_REGISTER = 2;
    public static final int MSG_AUTHENTICATE = 3;
    public static final int MSG_DEREGISTER = 4;

    private final int type;
    private final int version;
    private String data;
    private String userId;
    private String transType;

    public AuthenticatorMessage(int type, int version) {
        this.type = type;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }
}
