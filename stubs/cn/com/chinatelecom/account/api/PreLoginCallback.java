// Stand-in for the operator account SDK's pre-login callback: receives the session JSON text.
package cn.com.chinatelecom.account.api;

public interface PreLoginCallback {

    void onResult(String msg);
}
