package weaver.monitor.rule.common.bus.complexOpe.startFailed;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务启动失败的记录（表 server_start_failed_info，id 为服务 id，failed_info 为失败原因）。
 * 记有失败原因的服务在未运行时显示为启动失败（状态 7）并带上原因；服务运行后记录清除。
 */
public class StartFailedHelper {

    private static final int START_FAILED = 7;

    private static JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);

    private StartFailedHelper() {
    }

    private static class StartFailedHelperInstance {
        private static final StartFailedHelper INSTANCE = new StartFailedHelper();
    }

    public static StartFailedHelper getInstance() {
        return StartFailedHelperInstance.INSTANCE;
    }

    /**
     * 有失败原因时记下它，并把服务置为启动失败；原因为空（如服务已运行）时清除记录
     */
    public void saveStartFailedInfo(ServerInfo serverInfo, String failedReason) {
        if (StringUtils.isBlank(failedReason)) {
            jdbcTemplate.update("delete from server_start_failed_info where id = ?", serverInfo.getId());
            return;
        }
        Date now = new Date();
        if (jdbcTemplate.update("update server_start_failed_info set failed_info = ?, update_time = ? where id = ?",
                failedReason, now, serverInfo.getId()) == 0) {
            jdbcTemplate.update("insert into server_start_failed_info (id, failed_info, create_time, update_time) values (?, ?, ?, ?)",
                    serverInfo.getId(), failedReason, now, now);
        }
        serverInfo.setServerstatus(START_FAILED);
        serverInfo.setStartFailedReason(failedReason);
    }

    /**
     * 服务记有启动失败时，置为启动失败并带上原因
     */
    public void setStartFailedInfoToServerInfo(ServerInfo serverInfo) {
        List<String> reasons = jdbcTemplate.queryForList("select failed_info from server_start_failed_info where id = ?",
                String.class, serverInfo.getId());
        if (!reasons.isEmpty()) {
            serverInfo.setServerstatus(START_FAILED);
            serverInfo.setStartFailedReason(reasons.get(0));
        }
    }
}
