// Stand-in for the maker's config-centre SDK: encryption of secret values inside configuration text.
package com.zalmevel.framework.configcenter.sdk.inner.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret value (one whose key names a password) is stored as ENC(base64 of iv and AES-GCM
 * ciphertext), with the AES key derived from the secret key by SHA-256. Text is handled line by
 * line as properties: comments, blank lines and lines without "=" pass unchanged.
 */
public class EncryptUtil {

    private static final Pattern ENCRYPTED = Pattern.compile("^ENC\\((.*)\\)$");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;

    private EncryptUtil() {
    }

    /**
     * 该 key 的值是否需要加解密
     */
    public static boolean needHandle(String key) {
        return key != null && key.toLowerCase().contains("password");
    }

    public static String encryptContent(String content, String secretKey) {
        return handleContent(content, secretKey, true);
    }

    public static String decryptContent(String content, String secretKey) {
        return handleContent(content, secretKey, false);
    }

    private static String handleContent(String content, String secretKey, boolean encrypt) {
        if (content == null || secretKey == null || secretKey.isEmpty()) {
            return content;
        }
        String[] lines = content.split("\n", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append('\n');
            }
            result.append(handleLine(lines[i], secretKey, encrypt));
        }
        return result.toString();
    }

    private static String handleLine(String line, String secretKey, boolean encrypt) {
        String trimmed = line.trim();
        int eq = line.indexOf('=');
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!") || eq < 0) {
            return line;
        }
        String cr = line.endsWith("\r") ? "\r" : "";
        String key = line.substring(0, eq);
        String value = line.substring(eq + 1, line.length() - cr.length()).trim();
        Matcher matcher = ENCRYPTED.matcher(value);
        try {
            if (encrypt && needHandle(key.trim()) && !value.isEmpty() && !matcher.matches()) {
                return key + "=ENC(" + encrypt(value, secretKey) + ")" + cr;
            }
            if (!encrypt && matcher.matches()) {
                return key + "=" + decrypt(matcher.group(1), secretKey) + cr;
            }
        } catch (Exception e) {
            // A value that cannot be handled (e.g. encrypted with another key) stays as it is.
            return line;
        }
        return line;
    }

    private static String encrypt(String value, String secretKey) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(secretKey), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decrypt(String value, String secretKey) throws Exception {
        byte[] in = Base64.getDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(secretKey), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String secretKey) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(secretKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
