package com.zalmevel.teams.print.domain.zxing;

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
    }
}
