/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes and returns it as 64 lowercase hex
 * characters.
 */
package com.garvira.pay.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要算法.
 */
public class HashUtils {

    /**
     * SHA-256摘要，小写十六进制.
     */
    public static String sha256(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff stops negative bytes from printing sign-extended, so each byte is
            // always two digits.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
