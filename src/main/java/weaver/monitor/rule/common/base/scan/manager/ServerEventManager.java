package weaver.monitor.rule.common.base.scan.manager;

import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.event.ServerEvent;
import weaver.monitor.rule.common.entity.event.ServerEventInfo;
import weaver.monitor.util.SpringContextUtil;

/**
 * 服务事件（表 event_server）：启动、停止服务时先记一条“启动中/停止中”的事件，结束后写入结果和耗时
 */
public class ServerEventManager {

    private static class ServerEventManagerHolder {
        private static final ServerEventManager HOLDER = new ServerEventManager();
    }

    public static ServerEventManager getInstance() {
        return ServerEventManagerHolder.HOLDER;
    }

    private ServerEventManager() {
    }

    private JdbcTemplate jdbcTemplate() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }

    /**
     * 记录事件，事件 id 写回 serverEvent
     */
    public void insertEvent(ServerEvent serverEvent) {
        Date now = new Date();
        serverEvent.setId(IdWorker.getId());
        serverEvent.setCreateTime(now);
        serverEvent.setUpdateTime(now);
        serverEvent.setEnable(1);
        jdbcTemplate().update("insert into event_server (id, server_id, event_type, event_time, operation_user, info, create_time, update_time, enable)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", serverEvent.getId(), serverEvent.getServerId(), serverEvent.getEventType(),
                serverEvent.getEventTime(), serverEvent.getOperationUser(), serverEvent.getInfo(), now, now, 1);
    }

    /**
     * 更新事件详情
     */
    public void updateEvent(ServerEvent serverEvent) {
        serverEvent.setUpdateTime(new Date());
        jdbcTemplate().update("update event_server set info=?, update_time=? where id=?", serverEvent.getInfo(), serverEvent.getUpdateTime(), serverEvent.getId());
    }

    /**
     * 启动结束：状态 6 为启动成功，7 为启动失败（启动检查未通过或服务报告失败），其余为未启动成功
     */
    public void putStartServerEvent(ServerEvent serverEvent, ServerInfo serverInfo, Date startTime, Date finishTime, long runtime) {
        Integer status = serverInfo.getServerstatus();
        String result = Integer.valueOf(6).equals(status) ? "启动成功" : Integer.valueOf(7).equals(status) ? "启动失败" : "未启动成功";
        putEvent(serverEvent, "启动服务", result, startTime, finishTime, runtime);
    }

    /**
     * 停止结束：状态 1 为停止成功
     */
    public void putStopServerEvent(ServerEvent serverEvent, ServerInfo serverInfo, Date startTime, Date finishTime, long runtime) {
        String result = Integer.valueOf(1).equals(serverInfo.getServerstatus()) ? "停止成功" : "停止失败";
        putEvent(serverEvent, "停止服务", result, startTime, finishTime, runtime);
    }

    private void putEvent(ServerEvent serverEvent, String operation, String result, Date startTime, Date finishTime, long runtime) {
        serverEvent.setInfo(JSON.toJSONString(ServerEventInfo.ServerStartStopEventInfo.builder().operation(operation).status(result)
                .opStartTime(startTime).opEndTime(finishTime).runtime(runtime).build()));
        updateEvent(serverEvent);
    }
}
