/*
 * Signs and verifies UTF-8 content with SHA1withRSA, taking keys and signatures as Base64 without
 * line wrapping. sign lets any key or crypto error reach the caller. verify turns any error, such
 * as a malformed key or signature, into false, so false does not tell a wrong signature apart from
 * bad input.
 */
package com.garvira.pay.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA签名与验签（SHA1withRSA，Base64密钥）.
 */
public class RsaUtils {

    /**
     * @param privateKey PKCS#8私钥，Base64
     * @param content 待签名串
     * @return 签名值，Base64
     */
    public static String sign(String privateKey, String content) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        Signature signature = Signature.getInstance("SHA1withRSA");
        // After Base64 decoding, the key bytes must be a PKCS#8 DER private key, or
        // generatePrivate throws.
        signature.initSign(keyFactory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP))));
        signature.update(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * @param publicKey X.509公钥，Base64
     * @param content 签名原串
     * @param sign 签名值，Base64
     * @return 签名是否正确
     */
    public static boolean verify(String publicKey, String content, String sign) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            Signature signature = Signature.getInstance("SHA1withRSA");
            // After Base64 decoding, the key bytes must be an X.509 DER public key, or the catch
            // returns false.
            signature.initVerify(keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))));
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            // The signature is decoded with the same NO_WRAP flag that sign uses to encode, so
            // output from sign verifies unchanged.
            return signature.verify(Base64.decode(sign, Base64.NO_WRAP));
        } catch (Exception e) {
            return false;
        }
    }
}
