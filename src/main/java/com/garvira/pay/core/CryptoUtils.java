/*
 * Wraps AES-CTR, HMAC-SHA256 and RSA-OAEP into a hybrid envelope. encryptPayload RSA-encrypts the
 * merchant key and the AES key with the given public key and AES-CTR encrypts the payload. It then
 * joins version, both RSA ciphertexts, the Base64 IV, the AES ciphertext and an HMAC with '$'.
 * decryptEnvelope splits such a string and recomputes the HMAC with the RSA-decrypted merchant
 * key; only when the tag matches does it hand the fields to decryptPayload, which recovers the AES
 * key and calls aesDecrypt. doAESCtr and aesDecrypt share buildIv, so both sides must pass the
 * same raw IV bytes.
 */
package com.garvira.pay.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 提供对称加密和非对称加密功能.
 */
public class CryptoUtils {

    /**
     * AES加密算法.
     *
     * @param plaincode 待加密明文
     * @param password 对称密钥
     * @param iv 初始向量
     * @return 明文信息密文，Base64编码
     */
    public static String doAESCtr(byte[] plaincode, byte[] password, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The key length selects AES-128, -192 or -256 (16, 24 or 32 bytes); any other length
        // makes init throw InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(password, "AES");
        // CTR mode needs no padding, so the ciphertext has exactly the plaintext's length, e.g. 37
        // bytes in gives 37 bytes out before Base64.
        Cipher encryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, buildIv(iv));
        // NO_WRAP keeps the Base64 text on one line, and the Base64 alphabet has no '$', so the
        // result can be joined into the '$'-separated envelope and split again without the
        // separator appearing inside a field.
        return Base64.encodeToString(encryptCipher.doFinal(plaincode), Base64.NO_WRAP);
    }

    /**
     * Builds the 16-byte CTR counter block as the caller's iv bytes followed by eight bytes whose
     * last is 1. An 8-byte iv therefore gives 8 + 8 = 16 bytes. A 16-byte iv would give 24 bytes
     * and make Cipher.init throw InvalidAlgorithmParameterException.
     */
    private static IvParameterSpec buildIv(byte[] iv) {
        // 根据JAVA算法实现（加密完靠增长的iv，进行第二组数据加密）
        byte[] cctIV = new byte[]{0, 0, 0, 0, 0, 0, 0, 1};

        byte[] randomIV = new byte[iv.length + cctIV.length];

        for (int i = 0; i < iv.length; i++) {
            randomIV[i] = iv[i];
        }

        // The suffix fills the low-order eight bytes, so the counter for the first block ends in 1
        // and CTR increments it from there for later blocks.
        for (int j = 0; j < cctIV.length; j++) {
            randomIV[iv.length + j] = cctIV[j];
        }
        return new IvParameterSpec(randomIV);
    }

    /**
     * AES解密.
     *
     * @param ciphertext 密文
     * @param password 对称秘钥
     * @param iv 初始向量
     * @return 明文
     * @throws UnsupportedEncodingException exception
     */
    public static String aesDecrypt(String ciphertext, byte[] password, byte[] iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Same key handling as doAESCtr; both methods must receive identical key and iv bytes.
        SecretKeySpec keySpec = new SecretKeySpec(password, "AES");

        Cipher decryptCipher = Cipher.getInstance("AES/CTR/NoPadding");
        // CTR decryption applies the same keystream XOR as encryption, so it inverts doAESCtr byte
        // for byte; a wrong key produces garbage bytes rather than an exception.
        decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, buildIv(iv));
        byte[] bytePlain = decryptCipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        // Decoded as UTF-8 to match how encryptPayload encodes the plaintext; invalid byte
        // sequences become replacement characters instead of failing.
        return new String(bytePlain, "UTF-8");
    }

    /**
     * HMAC SHA-256杂凑算法.
     */
    public static byte[] hmacSha256(byte[] text, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {

        // The same bytes serve as the MAC key; an empty key array makes SecretKeySpec throw
        // IllegalArgumentException.
        SecretKey macKey = new SecretKeySpec(key, "HmacSHA256");
        Mac mac = Mac.getInstance(macKey.getAlgorithm());
        mac.init(macKey);
        // Returns the raw 32-byte tag; callers Base64-encode it themselves.
        return mac.doFinal(text);
    }

    /**
     * PKCS#1加密算法封装.
     */
    public static String rsaEncrypt(String str, String key) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The key text is the Base64 of an X.509 SubjectPublicKeyInfo structure; malformed Base64
        // makes decode throw IllegalArgumentException, which is not in the throws list.
        byte[] publickey = Base64.decode(key, Base64.NO_WRAP);
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publickey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicK = keyFactory.generatePublic(x509EncodedKeySpec);

        // OAEP with SHA-1 limits input to the modulus size minus 42 bytes, e.g. 214 bytes for a
        // 2048-bit key; longer input makes doFinal throw. The padding is randomized, so the same
        // string encrypts differently each time.
        Cipher encryptCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, publicK);

        byte[] byteText = encryptCipher.doFinal(str.getBytes("UTF-8"));
        return Base64.encodeToString(byteText, Base64.NO_WRAP);
    }

    /**
     * PKCS#1解密算法封装.
     */
    public static byte[] rsaDecrypt(String str, String key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // The private key text is Base64 of a PKCS#8 structure, the counterpart of the X.509
        // public key used in rsaEncrypt.
        byte[] privatekey = Base64.decode(key, Base64.NO_WRAP);

        PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(privatekey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateK = keyFactory.generatePrivate(pKCS8EncodedKeySpec);

        // Must use the same transformation as rsaEncrypt; a wrong key or altered ciphertext makes
        // doFinal throw BadPaddingException.
        Cipher decryptCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, privateK);

        // Returns raw bytes so decryptPayload can use them directly as the AES key.
        return decryptCipher.doFinal(Base64.decode(str, Base64.NO_WRAP));
    }

    /**
     * 使用公钥加密报文.
     *
     * @param plaintext 签名后的报文
     * @param pubKey 公钥
     * @param merKey 商户key，亦用作HMAC密钥
     * @param version 版本号
     * @param encKey 代表随机密钥key
     * @param iv 代表随机向量
     * @return 加密后的报文密文字符串值
     */
    public static String encryptPayload(String plaintext, String pubKey, String merKey, String version,
                                        String encKey, String iv) {

        // Any failure inside, such as a bad public key or overlong input, is caught below and
        // turns into null, so callers must check for null.
        try {
            // 加密商户key
            String encrypMerKey = CryptoUtils.rsaEncrypt(merKey, pubKey);
            // 加密报文（注：密文以$$$$拼接而成）
            // 加密随机密钥
            String encrypPrivateKey = CryptoUtils.rsaEncrypt(encKey, pubKey);

            // 对iv进行base64编码
            String base64IV = Base64.encodeToString(iv.getBytes(), Base64.NO_WRAP);

            // 对报文进行加密
            String cipherText = CryptoUtils.doAESCtr(plaintext.getBytes("UTF-8"), encKey.getBytes(),
                    iv.getBytes());
            // Field order is fixed as version, RSA merchant key, RSA AES key, Base64 IV, AES
            // ciphertext, HMAC; decryptEnvelope reads fields 1 to 5 by position.
            StringBuilder cipherMsg = new StringBuilder();
            cipherMsg.append(version).append("$");
            cipherMsg.append(encrypMerKey).append("$");
            cipherMsg.append(encrypPrivateKey).append("$");
            cipherMsg.append(base64IV).append("$");
            cipherMsg.append(cipherText).append("$");
            // The tag covers only the IV and ciphertext fields joined with '$', keyed with the
            // plain merchant key that the receiver recovers from field 1.
            String hmac = Base64.encodeToString(
                    CryptoUtils.hmacSha256((base64IV + "$" + cipherText).getBytes(), merKey.getBytes()),
                    Base64.NO_WRAP);
            cipherMsg.append(hmac);

            return cipherMsg.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用aes解密.
     *
     * @param str 待解密报文字符串
     * @param key 需要解密的密钥
     * @return 解密后的结果字符串
     */
    public static String decryptPayload(String str, String key, String base64IV,
                                        String privateKey) {

        // Starts as null so that any RSA, Base64 or AES failure caught below makes the method
        // return null.
        String plaintext = null;
        try {
            // AES密钥解密
            byte[] aesKey = CryptoUtils.rsaDecrypt(key, privateKey);
            // The IV travels Base64-encoded, as encryptPayload writes it, and is decoded back to
            // the raw bytes buildIv expects.
            byte[] iv = Base64.decode(base64IV, Base64.NO_WRAP);

            // 通过私钥解密的key，解AES密文
            plaintext = CryptoUtils.aesDecrypt(str, aesKey, iv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plaintext;
    }

    /**
     * 使用商户秘钥（RSA/AES）来解密响应报文.
     *
     * @param result 响应报文
     * @param privateKey 解密的AES秘钥
     * @return 解密后的报文明文；HMAC校验不通过时为null
     */
    public static String decryptEnvelope(String result, String privateKey) {
        // A well-formed envelope splits into six fields. Fewer than five makes the index reads
        // below throw ArrayIndexOutOfBoundsException outside the try, so the exception reaches the
        // caller. A missing sixth field is caught inside the try and gives null.
        String[] arrResult = result.split("\\$");
        String key = arrResult[2];
        String base64IV = arrResult[3];
        String str = arrResult[4];
        // 用报文中的商户key校验HMAC，密文或字段被改动时不解密
        try {
            byte[] merKey = CryptoUtils.rsaDecrypt(arrResult[1], privateKey);
            byte[] hmac = CryptoUtils.hmacSha256((base64IV + "$" + str).getBytes(), merKey);
            // MessageDigest.isEqual compares the whole arrays without stopping at the first
            // difference; on a mismatch nothing is decrypted and null is returned.
            if (!MessageDigest.isEqual(hmac, Base64.decode(arrResult[5], Base64.NO_WRAP))) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached only after the tag matched; decryptPayload performs its own RSA decryption of
        // field 2 and can still return null.
        return CryptoUtils.decryptPayload(str, key, base64IV, privateKey);
    }

}
