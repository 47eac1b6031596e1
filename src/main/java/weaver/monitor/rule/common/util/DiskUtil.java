package weaver.monitor.rule.common.util;

import java.io.File;

/**
 * 本机磁盘空间
 */
public class DiskUtil {

    private DiskUtil() {
    }

    /**
     * path 所在磁盘的可用空间（GB），path 不存在时为 null
     */
    public static Double getFreeDiskSpace(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return file.getUsableSpace() / 1024.0 / 1024 / 1024;
    }
}
