package com.valmeza.mno.bean;

/**
 * What MNOManager answers: code "0" on success, msg the payload or the reason.
 */
public class MNOResult {

    private final String code;
    private final String msg;

    public MNOResult(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
