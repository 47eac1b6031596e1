package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weaver.monitor.log.Logger;

/**
 * 升级包（zip）检查
 */
public class ZipBaseUtils {
    private static final Logger logger = Logger.getLogger(ZipBaseUtils.class);

    private ZipBaseUtils() {
    }

    /**
     * 包内各顶层目录（或文件）名及其第一个条目；不是可读的 zip 包或包为空时为空
     */
    public static Map<String, String> checkFileName(File zip) {
        Map<String, String> result = new LinkedHashMap<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                result.putIfAbsent(name.split("/")[0], name);
            }
        } catch (Exception e) {
            logger.error("读取升级包{}失败：{}", zip.getAbsolutePath(), e.getMessage());
        }
        return result;
    }
}
