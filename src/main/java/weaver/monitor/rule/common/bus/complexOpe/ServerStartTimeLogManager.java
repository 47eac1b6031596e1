package weaver.monitor.rule.common.bus.complexOpe;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务启动耗时（表 server_start_time_log）：每次启动记录开始、结束时间、耗时和是否成功；
 * 启动中的页面按成功启动的平均耗时显示进度。
 */
public class ServerStartTimeLogManager {

    private static class ServerStartTimeLogManagerHolder {
        private static final ServerStartTimeLogManager HOLDER = new ServerStartTimeLogManager();
    }

    public static ServerStartTimeLogManager getInstance() {
        return ServerStartTimeLogManagerHolder.HOLDER;
    }

    private ServerStartTimeLogManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 成功启动的平均耗时（毫秒），没有记录时为 null
     */
    public Long getAvgStartTime(ServerInfo serverInfo) {
        Number avg = jdbcTemplate().queryForObject("select avg(start_runtime) from server_start_time_log where server_id=? and start_state=? and enable=1",
                Number.class, serverInfo.getId(), true);
        return avg == null ? null : avg.longValue();
    }

    /**
     * 启动开始：记下开始时间和平均耗时，供推送启动中状态时计算已耗时
     */
    public void setStartTimeParamsBeforeStart(ServerInfo serverInfo, Date startTime) {
        serverInfo.setStartTime(startTime.getTime());
        serverInfo.setStartAvgRunTime(getAvgStartTime(serverInfo));
    }

    /**
     * 启动中：带上开始时间和平均耗时（开始时间未知时不变）
     */
    public void setStarting(ServerInfo serverInfo, Date startTime, Long avgStartTime) {
        if (startTime != null) {
            serverInfo.setStartTime(startTime.getTime());
            serverInfo.setStartAvgRunTime(avgStartTime);
        }
    }

    public void putServerStartTimeLog(ServerInfo serverInfo, boolean startState, Date startTime, Date finishTime, long runtime) {
        Date now = new Date();
        jdbcTemplate().update("insert into server_start_time_log (id, server_id, start_time, start_finish_time, start_runtime, start_state, enable, create_time, update_time)"
                + " values (?, ?, ?, ?, ?, ?, 1, ?, ?)", IdWorker.getId(), serverInfo.getId(), startTime, finishTime, runtime, startState, now, now);
    }

    /**
     * 带上最近一次启动的耗时和成功启动的平均耗时
     */
    public void setLastStartInfo(ServerInfo serverInfo) {
        List<Map<String, Object>> logs = jdbcTemplate().queryForList("select start_runtime from server_start_time_log"
                + " where server_id=? and enable=1 order by start_time desc limit 1", serverInfo.getId());
        if (logs.isEmpty()) {
            return;
        }
        Object runtime = logs.get(0).get("start_runtime");
        serverInfo.setStartingRunTime(runtime instanceof Number ? ((Number) runtime).longValue() : null);
        serverInfo.setStartAvgRunTime(getAvgStartTime(serverInfo));
    }
}
