package weaver.monitor.rule.common.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 升级包处理
 */
public class MonitorFileUtils {

    private MonitorFileUtils() {
    }

    /**
     * 把 zip 包 source 复制为 target，去掉路径中含 excludePath（如 /lib/）的条目
     */
    public static void deleteFiles(String source, String target, String excludePath) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(source));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                if (("/" + entry.getName()).contains(excludePath)) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.closeEntry();
            }
        }
    }
}
