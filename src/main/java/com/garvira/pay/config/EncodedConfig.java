/*
 * SDK-wide settings kept as mutable statics: the gateway base URL, the public key used to check
 * gateway replies, and a Settings object whose payType is empty by default.
 */
package com.garvira.pay.config;

/**
 * SDK设置（明文字段）.
 */
public class EncodedConfig {

    /** 支付网关地址，请求类型的code拼在其后. */
    public static String payUrl = "http://127.0.0.1:8080/pay/";

    /** 网关公钥（Base64），用于验证网关应答的签名. */
    public static String payPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSS/DiwdCf/aZsxxcacDnooGph3d2JOj5GXWi+q3gznZauZjkNP8SKl3J2liP0O6rU/Y/29+IUe+GTMhMOFJuZm1htAtKiu5ekW0GlBMWxf4FPkYlQkPE0FtaoMP3gYfh+OwI+fIRrpW3ySn3mScnc6Z700nU/VYrRkfcSCbSnRwIDAQAB";

    public static int counter = 0;

    public static Settings settings = new Settings();

    public static class Settings {

        /** Release版指定的支付方式，空则按渠道选择. */
        public String payType = "";

        public String getPayType() {
            return payType;
        }
    }
}
