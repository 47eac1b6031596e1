package weaver.monitor.rule.common.operationLog.api;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.SpringContextUtil;

/**
 * 写入运维平台操作日志（表 operationLog）
 */
public class OperationLogUtil {
    private static final Logger logger = Logger.getLogger(OperationLogUtil.class);

    private static final String SQL_INSERT = "insert into operationLog(ip,operation_type,operation_name,operation_detail,introduce,handler,event_id,operation_time,log_time) values(?,?,?,?,?,?,?,?,?)";

    private OperationLogUtil() {
    }

    private static class OperationLogUtilHolder {
        private static final OperationLogUtil INSTANCE = new OperationLogUtil();
    }

    public static OperationLogUtil getInstance() {
        return OperationLogUtilHolder.INSTANCE;
    }

    public void addLog(OperationLog operationLog) {
        try {
            SpringContextUtil.getBean(JdbcTemplate.class).update(SQL_INSERT, operationLog.getIp(), operationLog.getOperationType(),
                    operationLog.getOperationName(), operationLog.getOperationDetail(), operationLog.getIntroduce(),
                    operationLog.getHandler(), operationLog.getEventId(), operationLog.getOperationTime(), operationLog.getLogTime());
        } catch (Exception e) {
            logger.error("写入操作日志失败:{}", operationLog, e);
        }
    }
}
