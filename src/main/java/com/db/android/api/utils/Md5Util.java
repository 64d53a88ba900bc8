/*
 * Computes MD5 digests as lowercase hexadecimal text, both for strings encoded as UTF-8 and for
 * file contents.
 */
package com.db.android.api.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    /**
     * Returns 32 hex characters. A missing MD5 algorithm is rethrown as an unchecked exception,
     * and an encoding failure returns "".
     */
    public static String md5(String text) {
        String result;
        try {
            MessageDigest md5MessageDigest=MessageDigest.getInstance("MD5");
            md5MessageDigest.reset();
            md5MessageDigest.update(text.getBytes("utf-8"));
            byte[] digest = md5MessageDigest.digest();
            StringBuilder md5StrBuf = new StringBuilder();
            for (byte b : digest) {
                // Each byte is turned into a value from 0 to 255 and padded to two digits: -1
                // becomes 255 and "ff", and 10 becomes "0a".
                int value = b;
                if (value < 0)
                    value += 256;
                if (value < 16)
                    md5StrBuf.append("0");
                md5StrBuf.append(Integer.toHexString(value));
            }
            result = md5StrBuf.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Reads the file in 10240-byte chunks, and try-with-resources closes the stream. Any failure,
     * such as a missing file, returns "".
     */
    private static String fileMd5(String path) {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("md5");
            byte[] buffer = new byte[10240];
            int read;
            while ((read = in.read(buffer)) != -1)
                digest.update(buffer, 0, read);
            byte[] hash = digest.digest();
            StringBuffer hexBuffer = new StringBuffer();
            for (byte b : hash) {
                // Masking with 0xFF gives the same unsigned value as adding 256 to a negative
                // byte.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1)
                    hexBuffer.append("0");
                hexBuffer.append(hex);
            }
            return hexBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses the same byte-to-hex rule as md5.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            int value = b;
            if (value < 0)
                value += 256;
            if (value < 16)
                builder.append("0");
            builder.append(Integer.toHexString(value));
        }
        return builder.toString();
    }
}
