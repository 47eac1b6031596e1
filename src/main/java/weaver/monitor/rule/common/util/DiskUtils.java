package weaver.monitor.rule.common.util;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

/**
 * 服务器磁盘空间检查
 */
public class DiskUtils {
    private static final Logger logger = Logger.getLogger(DiskUtils.class);

    private DiskUtils() {
    }

    /**
     * ip 上 path 所在磁盘的可用空间是否不少于 minFreeGb（GB）。主节点在本机检查；
     * 其他服务器经代理（http 方式升级时）或 ssh（df）检查。取不到空间时为 null。
     */
    public static Boolean checkDiskInfo(Double minFreeGb, String ip, String path, boolean isMaster, boolean http) {
        Long freeMb;
        if (isMaster || http) {
            freeMb = RemoteFileUtil.getDiskSpaceByIp(ip, path);
        } else {
            freeMb = dfFreeMb(ip, path);
        }
        logger.info("{}的{}可用空间：{}MB", ip, path, freeMb);
        return freeMb == null ? null : freeMb >= minFreeGb * 1024;
    }

    private static Long dfFreeMb(String ip, String path) {
        String result = XcShellUtils.doLinuxShellRemote(ip, "df -Pm '" + path.replace("'", "'\\''") + "' | tail -1");
        if (StringUtils.isBlank(result)) {
            return null;
        }
        String[] columns = result.trim().split("\\s+");
        try {
            return columns.length > 3 ? Long.parseLong(columns[3]) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
