/*
 * Login strategy that skips the auth page and hands the successful prefetch JSON straight to the
 * callback as status "0".
 */
package com.valmeza.mno.handler;

import android.content.Context;

import com.valmeza.mno.bean.MNOResult;
import com.valmeza.mno.biz.MNOCallback;

/**
 * 登录策略接口实现
 */
public class CallbackLoginHandler implements LoginHandler {
    private MNOCallback callback;
    private Context context;

    public CallbackLoginHandler(Context context, MNOCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public MNOCallback getCallback() {
        return callback;
    }

    @Override
    public void onPreLogin(String preLoginJson) {
        callback.onResult(new MNOResult("0", preLoginJson));
    }
}
