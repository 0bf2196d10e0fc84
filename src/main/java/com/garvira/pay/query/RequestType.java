/*
 * Gateway request types, each carrying the path segment that sendRequest appends to the gateway
 * base URL.
 */
package com.garvira.pay.query;

/**
 * 网关请求类型，code拼在网关地址后.
 */
public enum RequestType {

    PAY_ORDER("order"),
    USER_BANKCARD("bankcards"),
    PAY_PWD_VERIFY("pwdverify"),
    SINGLE_USER_QUERY("user"),
    PAY_PRODUCT("payproduct");

    public final String code;

    RequestType(String code) {
        this.code = code;
    }
}
