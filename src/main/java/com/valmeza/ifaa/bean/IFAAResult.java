package com.valmeza.ifaa.bean;

/**
 * Outcome of an IFAA step: a code from IFAACommon and its message or payload.
 */
public class IFAAResult {

    private String code;
    private String msg;

    public IFAAResult() {
    }

    public IFAAResult(String code, String msg) {
        init(code, msg);
    }

    public void init(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "IFAAResult{code=" + code + ", msg=" + msg + "}";
    }
}
