package weaver.monitor.rule.common.upgrade.util;

import java.io.File;
import java.io.IOException;

/**
 * 升级用的文件操作，由 commons-io 完成
 */
public class FileUtils {

    private FileUtils() {
    }

    public static void copyFile(File srcFile, File destFile) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
    }

    public static void deleteDirectory(File directory) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(directory);
    }

    /**
     * 把 srcDir 整个复制到 destDir 下（destDir/srcDir 的名字）
     */
    public static void copyDirectoryToDirectory(File srcDir, File destDir) throws IOException {
        org.apache.commons.io.FileUtils.copyDirectoryToDirectory(srcDir, destDir);
    }
}
