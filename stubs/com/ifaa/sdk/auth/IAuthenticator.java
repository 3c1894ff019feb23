// Stand-in for the IFAA SDK / device: the interface of a TEE authenticator, with the methods the app uses
// and implements (IFAABaseInfo's fallback authenticator).
package com.ifaa.sdk.auth;

import android.content.Context;

import com.ifaa.sdk.auth.message.AuthenticatorMessage;

public interface IAuthenticator {

    int checkUserStatus(String token);

    boolean hasEnrolled();

    int getEnabled();

    void cancel();

    void process(AuthenticatorMessage message, AuthenticatorCallback callback);

    String process(AuthenticatorMessage message);

    void startSystemEnrollManger();

    void cancel(Context context);

    AuthInfo getAuthInfo();

    int init(Context context);

    String getDeviceId();

    boolean isSupported();

    int[] getIDList();
}
