package weaver.monitor.rule.common.systemBakup.mapper;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.rule.common.systemBakup.entity.SystemBakupRule;
import weaver.monitor.rule.common.systemBakup.utils.BakupTool;
import weaver.monitor.rule.common.ui.TimeUtil;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.SpringContextUtil;

/**
 * 系统备份-备份策略表操作类：每次提交新增一条，最近提交的一条生效
 */
public class SystemBakupRuleMapper {

    private static final JdbcTemplate jdbcTemplate = (JdbcTemplate) SpringContextUtil.getBean(JdbcTemplate.class);

    private static final String CREATE_TABLE_SQL = "CREATE TABLE SYSTEMBAKUP_RULE (id INT AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(128), machine_id VARCHAR(128), "
            + "bakup_path VARCHAR(1024), bakup_time VARCHAR(32), bakup_cycle VARCHAR(32), server_names TEXT, create_time VARCHAR(128))";

    private static final String QUERY_SQL = "select ip, machine_id, bakup_path, bakup_time, bakup_cycle, server_names, create_time from SYSTEMBAKUP_RULE order by id desc limit 1";

    private static final String INSERT_SQL = "insert into SYSTEMBAKUP_RULE (ip, machine_id, bakup_path, bakup_time, bakup_cycle, server_names, create_time) values (?,?,?,?,?,?,?)";

    static {
        //如果表不存在，创建
        if (!BakupTool.checkTableExists("SYSTEMBAKUP_RULE")) {
            try {
                jdbcTemplate.execute(CREATE_TABLE_SQL);
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "创建SYSTEMBAKUP_RULE备份策略表异常");
            }
        }
    }

    /**
     * 查询生效的备份策略；还没有提交过时返回各项为空的对象
     */
    public SystemBakupRule queryRule() {
        List<SystemBakupRule> list = jdbcTemplate.query(QUERY_SQL, new BeanPropertyRowMapper<>(SystemBakupRule.class));
        return list.isEmpty() ? new SystemBakupRule() : list.get(0);
    }

    /**
     * 保存一条备份策略，创建时间为当前时间
     */
    public void insertTable(SystemBakupRule rule) {
        jdbcTemplate.update(INSERT_SQL, rule.getIp(), rule.getMachineId(), rule.getBakupPath(), rule.getBakupTime(),
                rule.getBakupCycle(), rule.getServerNames(), TimeUtil.getCurrentTimeString());
    }
}
