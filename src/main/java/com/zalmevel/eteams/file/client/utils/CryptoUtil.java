package com.zalmevel.eteams.file.client.utils;

import cn.hutool.crypto.SecureUtil;

import java.util.Arrays;

/**
 * Encrypts file ids for links (AES, hex text), so the plain id is not shown.
 */
public class CryptoUtil {
    private static final byte[] KEY = Arrays.copyOf(SecureUtil.sha256().digest("eteams-file-client"), 16);

    private CryptoUtil() {
    }

    public static String encrypt(String text) {
        return SecureUtil.aes(KEY).encryptHex(text);
    }
}
