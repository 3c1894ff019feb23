// Stand-in for the IFAA SDK / device: how the TEE authenticator answers an asynchronous process().
package com.ifaa.sdk.auth;

import com.ifaa.sdk.auth.message.AuthenticatorResponse;

public interface AuthenticatorCallback {

    void onStatus(int status);

    void onResult(AuthenticatorResponse response);
}
