package weaver.monitor.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import cn.hutool.core.io.CharsetDetector;

/**
 * 文件复制与编码识别。
 */
public class UtilFile {

    /**
     * 覆盖复制，目标目录不存在时创建
     */
    public static void copyFile(String source, String target) throws IOException {
        FileUtils.copyFile(new File(source), new File(target));
    }

    /**
     * 识别文本文件的编码（UTF-8、GBK 等），识别不出时为 UTF-8
     */
    public static String getFileCharset(File file) {
        java.nio.charset.Charset charset = CharsetDetector.detect(file);
        return charset == null ? "UTF-8" : charset.name();
    }
}
