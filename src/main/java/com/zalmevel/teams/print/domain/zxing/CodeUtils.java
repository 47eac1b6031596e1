/*
 * Renders text as a QR code image and writes it to a file path, turning the library's checked
 * failures into unchecked exceptions.
 */
package com.zalmevel.teams.print.domain.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成工具类
 */
public class CodeUtils {



    /**
     * 生成二维码
     *
     * @param content   二维码中包含的文本内容
     * @param widthPix  图片宽度
     * @param heightPix 图片高度
     * @param imagePath 图片存放路径
     * @param code      编码格式
     */
    public static void encodeQrCode(String content, int widthPix, int heightPix, String imagePath
            , EncodeCode code, ImageType imageType) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Charset hint so that non-ASCII content, such as Chinese text, is encoded as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Quiet-zone border one module wide around the symbol.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // The ImageType constant's name() is passed as the image format name, so it must name
            // a format the writer supports.
            MatrixToImageWriter.writeToPath(matrix, imageType.name(), Paths.get(imagePath));
        } catch (WriterException e) {
            // Encoding failures, such as content too large for a QR code, surface as
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("二维码生成失败：" + e.getMessage(), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
