/*
 * Builds the canonical key=value string that a request is signed over, and attaches or checks
 * signatures. buildSignSource sorts the JSON's non-empty fields with PairKeyComparator and joins
 * them with '&'. addRsaSign URL-encodes the fields in place before signing with RsaUtils.
 * addSha256Sign appends an environment-dependent sign_key and hashes with HashUtils. verifyRsaSign
 * rebuilds the string without sign and checks it against EncodedConfig.payPublicKey. The signing
 * methods modify and return the JSON they receive.
 */
package com.garvira.pay.core;

import android.text.TextUtils;
import android.util.Pair;

import com.garvira.pay.config.EncodedConfig;
import com.garvira.pay.core.app.AppInfoProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签名拼装及加签.
 */
public class SignUtils {

    /**
     * 通用签名方法，拼接制定参数为key1=value1&key2=value2&key3=value3的形式，不进行签名.
     *
     * @param json   Json数据
     * @param isRsa  是否跳过sign字段且不追加签名类型
     * @param signType 哪种加密方式
     * @return 返回签名串
     */
    private static String buildSignSource(JSONObject json, boolean isRsa, String signType) {

        List<Pair<String, String>> paramList = new ArrayList<Pair<String, String>>();

        Iterator<String> keys = json.keys();
        String key = "";
        while (keys.hasNext()) {
            key = keys.next();
            // When isRsa is true (verification), sign is left out because it is the value being
            // checked; in signing mode every key goes in.
            if ((!isRsa || !"sign".equals(key))) {
                paramList.add(new Pair<String, String>(key, json.optString(key, "")));
            }
        }

        // The sign-type pair is added before sorting, so it is covered by the signature and lands
        // among the other keys in sorted order.
        if (!isRsa) {
            if ("RSA".equals(signType)) {
                paramList.add(new Pair<String, String>("sdk_sign_type", "RSA"));
            } else if ("SHA256".equals(signType)) {
                paramList.add(new Pair<String, String>("sign_type", "SHA256"));
            }
        }

        // 排序
        Collections.sort(paramList, new PairKeyComparator());

        // 拼接字符串
        String linkData = "";
        StringBuffer sbuffer = new StringBuffer();
        // Fields with empty values are skipped, e.g. {a:"1", c:""} contributes only "a=1&". At
        // least one non-empty value is needed, because the trailing '&' is deleted
        // unconditionally.
        for (int i = 0, len = paramList.size(); i < len; i++) {
            linkData = paramList.get(i).second;
            if (!TextUtils.isEmpty(linkData)) {
                sbuffer.append(paramList.get(i).first).append("=").append(linkData).append("&");
            }
        }
        // 去掉最后一个字符&
        sbuffer.deleteCharAt(sbuffer.length() - 1);

        return sbuffer.toString();
    }

    /**
     * 添加RSA签名值.
     *
     * @param json Json数据
     * @param rsaPrivateKey 私钥
     * @return 加签后的参数.
     */
    public static JSONObject addRsaSign(JSONObject json, String rsaPrivateKey) {

        if (json == null) {
            return null;
        }

        // 过滤掉风险信息字段，其他的所有字段均需要URL编码
        Iterator<String> keys = json.keys();
        String key = "";
        while (keys.hasNext()) {
            key = keys.next();
            // risk_item is kept as is. The encoded values are written back into the caller's
            // object, so the sent fields and the signed string both use the encoded form.
            if (!"risk_item".equals(key)) {
                try {
                    json.put(key, URLEncoder.encode(json.optString(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // 待签名字段拼接成字符串
        String signSrc = buildSignSource(json, false, "RSA");

        String signValue = "";
        try {
            // A signing failure is swallowed and leaves sdk_sign as an empty string.
            signValue = RsaUtils.sign(rsaPrivateKey, signSrc);
        } catch (Exception e) {
            // 此e不需要捕获
        }

        try {
            json.put("sdk_sign", signValue);
            json.put("sdk_sign_type", "RSA");
        } catch (JSONException e) {
            // 此处不报异常
        }
        return json;
    }

    /**
     * 验证RSA签名值.
     *
     * @param json Json数据
     * @return 签名是否正确
     */
    public static boolean verifyRsaSign(JSONObject json) {
        if (json == null) {
            return false;
        }

        // optString yields an empty string when sign is missing, and that value is still passed to
        // RsaUtils.verify.
        String signValue = json.optString("sign");

        // 待签名字段拼接成字符串
        String orign = buildSignSource(json, true, "");

        // RSA验签
        return RsaUtils.verify(EncodedConfig.payPublicKey,
                orign, signValue);
    }

    /**
     * 添加SHA256签名值.
     *
     * @param json json数据
     * @param masterKey masterKey
     * @return 加签后的参数
     */
    public static JSONObject addSha256Sign(JSONObject json, String masterKey) {
        if (json == null) {
            return null;
        }

        // 待签名字段拼接成字符串
        String signSrc = buildSignSource(json, false, "SHA256");

        // 加盐
        String signStr =
                AppInfoProvider.getEnvMode() == 1 ? signSrc
                        + "&sign_key=<SIGN_KEY>" : signSrc
                        + "&sign_key=<DEFAULT_SIGN_KEY>";

        // Which sign key is appended depends on AppInfoProvider.getEnvMode(): mode 1 uses one key
        // and any other mode the default. It is appended after sorting, so it is always the last
        // pair.
        String signValue = "";
        try {
            signValue = HashUtils.sha256(signStr);
        } catch (Exception e) {
            // 此e不需要捕获
        }

        try {
            // The digest goes into signature rather than sdk_sign, and sign_type is overwritten
            // with SHA256.
            json.put("signature", signValue);
            json.put("sign_type", "SHA256");
        } catch (JSONException e) {
            // 此处不报异常
        }
        return json;
    }
}
