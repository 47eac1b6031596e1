package weaver.monitor.rule.common.util;

import java.io.File;

import oshi.SystemInfo;
import oshi.software.os.OSFileStore;

/**
 * 借助 OSHI 读取本机文件系统信息
 */
public class OshiUtil {

    private OshiUtil() {
    }

    /**
     * 路径所在文件系统的挂载点：挂载点中是该路径前缀的最长一个（如 /data/es 在 /data 上时返回 /data）。
     * 路径尚不存在时按其绝对路径判断；找不到时返回 null。
     */
    public static String findMountPoint(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String target = new File(path.trim()).getAbsolutePath();
        String best = null;
        for (OSFileStore fs : new SystemInfo().getOperatingSystem().getFileSystem().getFileStores()) {
            String mount = fs.getMount();
            if (mount == null || mount.isEmpty() || !isUnder(target, mount)) {
                continue;
            }
            if (best == null || mount.length() > best.length()) {
                best = mount;
            }
        }
        return best;
    }

    private static boolean isUnder(String path, String mount) {
        if (path.equalsIgnoreCase(mount)) {
            return true;
        }
        boolean windows = File.separatorChar == '\\';
        String p = windows ? path.toLowerCase() : path;
        String m = windows ? mount.toLowerCase() : mount;
        if (!p.startsWith(m)) {
            return false;
        }
        return m.endsWith("/") || m.endsWith("\\") || p.charAt(m.length()) == File.separatorChar;
    }
}
