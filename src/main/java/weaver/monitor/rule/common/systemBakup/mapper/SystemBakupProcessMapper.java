package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupProcess;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份-备份进度表操作类：每个备份包一行，同一次备份的各包有相同的 task_id
 */
public class SystemBakupProcessMapper {

    private static final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_PROCESS (id VARCHAR(64) PRIMARY KEY, task_id VARCHAR(64), file_name VARCHAR(255), "
            + "process VARCHAR(32), status VARCHAR(1024), start_time VARCHAR(128), end_time VARCHAR(128))";

    private static final String COLUMNS = "select id, task_id, file_name, process, status, start_time, end_time from SYSTEMBAKUP_PROCESS";

    static {
        //如果表不存在，创建
        if (!BakupTool.checkTableExists("SYSTEMBAKUP_PROCESS")) {
            try {
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_PROCESS备份进度表异常");
            }
        }
    }

    /**
     * 分页查询备份进度，开始时间新的在前：data 为本页的行，totalSize 为总行数
     */
    public Map<String, Object> queryRule(Integer currentPage, Integer pageSize) {
        Map<String, Object> result = new HashMap<>();
        List<SystemBakupProcess> data = jdbcTemplate.query(COLUMNS + " order by start_time desc limit ? offset ?",
                new BeanPropertyRowMapper<>(SystemBakupProcess.class), pageSize, (currentPage - 1) * pageSize);
        result.put("data", data);
        result.put("totalSize", jdbcTemplate.queryForObject("select count(*) from SYSTEMBAKUP_PROCESS", Integer.class));
        return result;
    }

    /**
     * 所有备份任务的 id
     */
    public List<String> getAllTaskId() {
        return jdbcTemplate.queryForList("select distinct task_id from SYSTEMBAKUP_PROCESS where task_id is not null", String.class);
    }

    public List<SystemBakupProcess> queryByTaskId(String taskId) {
        return jdbcTemplate.query(COLUMNS + " where task_id = ?", new BeanPropertyRowMapper<>(SystemBakupProcess.class), taskId);
    }
}
