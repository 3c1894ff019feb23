/*
 * Strategy given a successful prefetch's JSON, plus the callback that receives failures.
 */
package com.valmeza.mno.handler;

import com.valmeza.mno.biz.MNOCallback;

/**
 * 登录策略接口
 */
public interface LoginHandler {

    public void onPreLogin(String preLoginJson);

    public MNOCallback getCallback();
}
