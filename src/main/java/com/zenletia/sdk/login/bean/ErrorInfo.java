/*
 * Mutable holder, filled through setters, for a failure's code, message, cause and the raw text it
 * came from.
 */
package com.zenletia.sdk.login.bean;

/**
 * A login failure: code 0 unknown, 1 network, 2 server, 3 account disabled.
 */
public class ErrorInfo {
    /**
     * Stays 0 when never set, as an int field defaults to 0.
     */
    private int code;
    private String msg;
    private Throwable throwable;
    private String raw;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
