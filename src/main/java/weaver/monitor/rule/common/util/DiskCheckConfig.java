/*
 * Builds the path of each IP's disk-check result JSON inside a diskCheck folder under the monitor
 * app config directory, and creates that folder whenever a path is requested.
 */
package weaver.monitor.rule.common.util;

import java.io.File;

import weaver.monitor.common.RuntimeUtil;

/**
 *   磁盘检测结果文件的路径配置
 */
public class DiskCheckConfig {
    private DiskCheckConfig() {
    }

    /**
     * Computed once, when the class loads.
     */
    public final static String DISK_CHECK_DIR = new File(RuntimeUtil.getMonitorAppConf(), "diskCheck").getAbsolutePath();
    public final static String DISK_CHECK_FILE_FORMAT = DISK_CHECK_DIR + File.separator + "%s_disk.json";

    /**
     * Example: "host1" maps to DISK_CHECK_DIR/host1_disk.json.
     */
    public static String getDiskCheckFilePath(String ip) {
       String path =  String.format(DISK_CHECK_FILE_FORMAT, ip);
       FileUtil.createDirs(DISK_CHECK_DIR);
       return path;
    }
}
