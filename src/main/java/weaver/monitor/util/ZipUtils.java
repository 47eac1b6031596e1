package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;

/**
 * zip 文件的查看、解压和打包（zip4j）。失败时抛出 UncheckedIOException。
 */
public class ZipUtils {

    /**
     * zip 中是否有该条目，如 com/mysql/cj/jdbc/Driver.class
     */
    public static boolean containsEntry(File zip, String entryName) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            return zipFile.getFileHeader(entryName) != null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 解压全部条目到 outputDir
     */
    public static void unpack(File zip, File outputDir) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(outputDir.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 把单个文件打成新的 zip，已有的 zip 被替换
     */
    public static void packEntry(File file, File zip) {
        try {
            Files.deleteIfExists(zip.toPath());
            try (ZipFile zipFile = new ZipFile(zip)) {
                zipFile.addFile(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
