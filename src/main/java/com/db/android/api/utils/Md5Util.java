package com.db.android.api.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

    public static String md5(String text) {
        String result;
        try {
            MessageDigest md5MessageDigest=MessageDigest.getInstance("MD5");
            md5MessageDigest.reset();
            md5MessageDigest.update(text.getBytes("utf-8"));
            byte[] digest = md5MessageDigest.digest();
            StringBuilder md5StrBuf = new StringBuilder();
            for (byte b : digest) {
                int value = b;
                if (value < 0)
                    value += 256;
                if (value < 16)
                    md5StrBuf.append("0");
                md5StrBuf.append(Integer.toHexString(value));
            }
            result = md5StrBuf.toString();
        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            throw new RuntimeException(localNoSuchAlgorithmException);
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            localUnsupportedEncodingException.printStackTrace();
            result = "";
        }
        return result;
    }

    private static String fileMd5(String path) {
        try {
            File localFile = new File(path);
            MessageDigest localMessageDigest = MessageDigest.getInstance("md5");
            FileInputStream localFileInputStream = new FileInputStream(localFile);
            byte[] buffer = new byte[10240];
            int read;
            while ((read = localFileInputStream.read(buffer)) != -1)
                localMessageDigest.update(buffer, 0, read);
            byte[] hash = localMessageDigest.digest();
            StringBuffer localStringBuffer = new StringBuffer();
            for (byte b : hash) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1)
                    localStringBuffer.append("0");
                localStringBuffer.append(hex);
            }
            try {
                localFileInputStream.close();
            } catch (Exception localException1) {
            }
            return localStringBuffer.toString();
        } catch (Exception localException2) {
            localException2.printStackTrace();
        }
        return "";
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder localStringBuilder = new StringBuilder();
        for (byte b : bytes) {
            int value = b;
            if (value < 0)
                value += 256;
            if (value < 16)
                localStringBuilder.append("0");
            localStringBuilder.append(Integer.toHexString(value));
        }
        return localStringBuilder.toString();
    }
}
