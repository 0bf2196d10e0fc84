/*
 * Format checks for request fields. Each returns false on null or malformed input instead of
 * throwing. Most are whole-string regex matches. Amounts must also be above zero, and order times
 * must also be real calendar values.
 */
package com.garvira.pay.core;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上送参数的格式校验.
 */
public class ValueChecker {

    public static boolean isEmptyValue(String value) {
        // A string of only whitespace counts as empty.
        return value == null || value.trim().length() == 0;
    }

    /** 商户号：1-18位数字. */
    public static boolean isValidPartnerId(String value) {
        return value != null && value.matches("\\d{1,18}");
    }

    /** 用户号：1-32位字母、数字或_-@. */
    public static boolean isValidUserId(String value) {
        // The dot is also accepted, so "a.b@c" passes.
        return value != null && value.matches("[A-Za-z0-9_\\-@.]{1,32}");
    }

    /** 手机号：1开头的11位数字. */
    public static boolean isValidMobile(String value) {
        return value != null && value.matches("1\\d{10}");
    }

    /** 分账信息：收款方^自然人标识^金额^说明，以|分隔，不超过1024字符. */
    public static boolean isValidShareData(String value) {
        // Only emptiness and the 1024-character limit are checked; the separators and parts are
        // not parsed.
        return !isEmptyValue(value) && value.length() <= 1024;
    }

    /** 自然人标识：0-自然人；1-非自然人. */
    public static boolean isValidPersonFlag(String value) {
        return "0".equals(value) || "1".equals(value);
    }

    /** 金额（元）：大于0，最多两位小数. */
    public static boolean isValidAmount(String value) {
        // Up to 10 integer digits and one or two decimals. The regex already rules out signs, so
        // signum only rejects zero: "0.00" fails and "0.01" passes.
        return value != null && value.matches("\\d{1,10}(\\.\\d{1,2})?")
                && new BigDecimal(value).signum() > 0;
    }

    /** 用户姓名：非空，不超过20字符. */
    public static boolean isValidUserName(String value) {
        return !isEmptyValue(value) && value.length() <= 20;
    }

    /** 签名方式：RSA或MD5. */
    public static boolean isValidSignType(String value) {
        return "RSA".equals(value) || "MD5".equals(value);
    }

    public static boolean isValidSign(String value) {
        return !isEmptyValue(value);
    }

    /** 商户业务类型：6位数字. */
    public static boolean isValidBusiPartner(String value) {
        return value != null && value.matches("\\d{6}");
    }

    /** 商户订单号：1-32位字母、数字或_-. */
    public static boolean isValidOrderNo(String value) {
        return value != null && value.matches("[A-Za-z0-9_\\-]{1,32}");
    }

    /** 商户订单时间：yyyyMMddHHmmss. */
    public static boolean isValidOrderDate(String value) {
        if (value == null || !value.matches("\\d{14}")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        // Strict parsing rejects impossible values such as month 13 or hour 25, which a lenient
        // parser would roll into the next period.
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** 商品名称：非空，不超过40字符. */
    public static boolean isValidGoodsName(String value) {
        return !isEmptyValue(value) && value.length() <= 40;
    }

    /** 通知地址：http(s)地址，不超过128字符. */
    public static boolean isValidNotifyUrl(String value) {
        return value != null && value.length() <= 128 && value.matches("https?://\\S+");
    }

    /** 风控参数：JSON对象串. */
    public static boolean isValidRiskItem(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        try {
            // Only checks that the text parses as a JSON object, so arrays and plain values fail.
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
