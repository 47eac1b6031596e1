package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemRecoveryRecord;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份-还原记录表操作类
 */
public class SystemRecoveryRecordMapper {

    private static final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEM_RECOVERY_RECORD (id VARCHAR(64) PRIMARY KEY, task_id VARCHAR(64), server_id VARCHAR(128), "
            + "server_name VARCHAR(255), target_ip VARCHAR(128), status VARCHAR(255), start_time VARCHAR(128), end_time VARCHAR(128), error_message TEXT)";

    static {
        //如果表不存在，创建
        if (!BakupTool.checkTableExists("SYSTEM_RECOVERY_RECORD")) {
            try {
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "创建SYSTEM_RECOVERY_RECORD还原记录表异常");
            }
        }
    }

    /**
     * 用该次备份做过的还原，开始时间新的在前
     */
    public List<SystemRecoveryRecord> queryByTaskId(String taskId) {
        return jdbcTemplate.query("select id, task_id, server_id, server_name, target_ip, status, start_time, end_time, error_message "
                        + "from SYSTEM_RECOVERY_RECORD where task_id = ? order by start_time desc",
                new BeanPropertyRowMapper<>(SystemRecoveryRecord.class), taskId);
    }
}
