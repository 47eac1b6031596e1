package weaver.monitor.manager;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.util.SpringContextUtil;

/**
 * 代理的更新记录（表 MONITOR_VERSION）
 */
public class VersionManager {
    private static final Logger logger = Logger.getLogger(VersionManager.class);

    private static class VersionManagerHolder {
        private static final VersionManager HOLDER = new VersionManager();
    }

    public static VersionManager getInstance() {
        return VersionManagerHolder.HOLDER;
    }

    private VersionManager() {
    }

    /**
     * 记录一次更新，写入失败时返回 false
     */
    public boolean addVersionData(String ip, String version, String updateTime, String updateDesc, String status) {
        try {
            return SpringContextUtil.getBean(JdbcTemplate.class).update("insert into MONITOR_VERSION (ip,version,updateTime,updateDesc,status) values (?,?,?,?,?)",
                    ip, version, updateTime, updateDesc, status) > 0;
        } catch (Exception e) {
            logger.error("写入更新记录失败：{}", ip, e);
            return false;
        }
    }
}
