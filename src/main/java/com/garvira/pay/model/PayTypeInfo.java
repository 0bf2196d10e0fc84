package com.garvira.pay.model;

/**
 * 渠道支持的一种支付方式.
 */
public class PayTypeInfo {
}
