// Stand-in for the operator account SDK's result listener: receives a result JSON text.
package cn.com.chinatelecom.account.sdk;

public interface ResultListener {

    void onResult(String result);
}
