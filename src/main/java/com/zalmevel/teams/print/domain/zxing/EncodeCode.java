/*
 * Declares one encoding constant, UTF8, the type of encodeQrCode's code parameter.
 */
package com.zalmevel.teams.print.domain.zxing;

/**
 *二维码的编码格式
 */
public enum EncodeCode {
    UTF8;
}
