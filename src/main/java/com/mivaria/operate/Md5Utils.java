/*
 * Computes MD5 digests as lowercase 32-character hex strings, returning null when no digest can be
 * made. fileMd5 streams the file through a DigestInputStream and hands the digest to digestToHex.
 * stringMd5 hashes the string's UTF-8 bytes with its own hex loop. concatMd5 joins its keys into
 * one string and passes it to stringMd5.
 */
package com.mivaria.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 工具类
 */
public class Md5Utils {

    private static final int MB = 1024 * 1024;

    // 验证文件的md5
    public static boolean verifyFileMd5(String filePath ,String md5) {
        File file =  new File(filePath);
        if (!file.exists()) return false;
        // The md5 argument must not be null. When fileMd5 returns null, equals returns false.
        return md5.equals(fileMd5(file));
    }

    // 文件的md5
    public static String fileMd5(File file) {
        // A missing or unreadable file returns null right away. A directory passes this check but
        // skips the reading block, so its digest stays null and the method returns null.
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }
        MessageDigest digest = null;
        DigestInputStream in = null;
        try {
            if (file.exists() && file.isFile()) {
                digest = MessageDigest.getInstance("MD5");
                in = new DigestInputStream(new FileInputStream(file), digest);
                // The buffer is 16 KiB. The loop body is empty because DigestInputStream updates
                // the digest on every read.
                byte[] buffer = new byte[MB / 64];
                while (in.read(buffer) != -1) {
                }
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // On an I/O error the partial digest is discarded, so callers get null instead of a
            // hash of only part of the file.
            digest = null;
            e.printStackTrace();
        } catch (Exception e) {
            digest = null;
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return digestToHex(digest);
    }

    // 字符串的md5
    public static String stringMd5(String input) {
        String md5 = null;
        if (input == null) return null;
        // An empty string returns null, the same as null input, rather than the hash of an empty
        // string.
        if (input.length() == 0) return md5;
        try {
            // 创建一个提供信息摘要算法的对象，初始化为md5算法对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // 计算后获得字节数组
            byte[] bytes = messageDigest.digest(input.getBytes(Charset.forName("UTF-8")));
            // 把数组每一字节换成16进制连成md5字符串
            StringBuilder sb = new StringBuilder();
            for (byte b: bytes) {
                int value = b;
                // Java bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a
                // leading zero, so 10 becomes "0a".
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) sb.append("0");
                sb.append(Integer.toHexString(value));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * A null key adds nothing and no separator is used. For example, {"a", null, 1} hashes "a1",
     * and {"ab","c"} and {"a","bc"} give the same result. If every key is null or empty, the
     * method returns null.
     */
    public static String concatMd5(Object[] keys) {
        StringBuilder sb = new StringBuilder();
        for (Object k : keys) {
            sb.append(k == null ? "" : String.valueOf(k));
        }
        return stringMd5(sb.toString());
    }

    public static String digestToHex(MessageDigest digest) {
        if (digest == null) {
            return null;
        }
        StringBuilder hexString = new StringBuilder();
        for (byte aMessageDigest : digest.digest()) {
            // Masking with 0xFF has the same effect as the +256 step in stringMd5, and
            // single-digit values are padded with a zero.
            String shaHex = Integer.toHexString(aMessageDigest & 0xFF);
            if (shaHex.length() == 1) {
                hexString.append("0").append(Integer.toHexString(aMessageDigest & 0xFF));
            } else {
                hexString.append(Integer.toHexString(aMessageDigest & 0xFF));
            }
        }
        return hexString.toString();
    }
}
