/*
 * Turns a string into the lowercase or uppercase hexadecimal text of its MD5 digest; a null input
 * yields an empty string.
 */
package com.jalnobex.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(String str, boolean isCapital) throws NoSuchAlgorithmException {
        StringBuilder buf = new StringBuilder(""); // 用于保存转换完成的加密信息
        if (null != str) {
            MessageDigest md = MessageDigest.getInstance("MD5"); // 获取MD5摘要算法的 MessageDigest 对象
            // getBytes() without a charset uses the platform default encoding, so non-ASCII text
            // is hashed in that encoding.
            byte[] b = md.digest(str.getBytes()); // 计算字符串字节的摘要
            int i;
            for (byte value : b) { // 散列运算加密后的结果是一个16位的字节数组，将每个字节做字节与运算，转化成16进制的形式
                i = value & 0xff; // 转为无符号整数
                // A byte of -1 masks to 255 and prints as "ff"; a byte of 10 prints as "a" and is
                // padded to "0a" below.
                String s = Integer.toHexString(i);
                // 只有一位十六进制数时在其前补 0
                if (s.length() == 1) {
                    s = "0" + s;
                }
                buf.append(s);
            }
        }
        if(isCapital)
            return buf.toString().toUpperCase();
        else return buf.toString().toLowerCase();
    }
}
