// Stand-in for the IFAA SDK / device: the authenticator's info object (the app only passes it around).
package com.ifaa.sdk.auth;

public class AuthInfo {
}
