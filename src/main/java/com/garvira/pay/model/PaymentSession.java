package com.garvira.pay.model;

import org.json.JSONObject;

import java.util.Map;

/**
 * 当前支付会话.
 */
public class PaymentSession {

    /** 渠道支持的支付方式，key为支付方式. */
    public static Map<String, PayTypeInfo> payTypes;

    /** 最近一次获取的支付产品应答. */
    public static JSONObject payProducts;
}
