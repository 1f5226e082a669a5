/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * two per digest byte, high nibble first.
 */
package com.dormeno.client.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 32位小写MD5：对字符串的UTF-8字节求摘要，例如 "abc" 得到
     * "900150983cd24fb0d6963f7d28e17f72"。
     */
    public static String hexdigest32(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Digest bytes are signed, so the shift sign-extends and the mask keeps only the
                // high nibble: for the first byte of the "abc" digest, 0x90 is -112, -112 >> 4 is
                // -7, and -7 & 0x0f is 9.
                out[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // 每个Java平台都必须提供MD5和UTF-8
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
