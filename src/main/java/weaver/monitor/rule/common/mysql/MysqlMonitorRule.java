package weaver.monitor.rule.common.mysql;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * MySQL 数据源监控：每次对 dbSetting 中 db_type 为 mysql 的每一行采集一次状态（Monitoe_Mysql.monitor），
 * 两次采集之间的计数差按 10 秒折算，所以每 10 秒调度一次。
 */
public class MysqlMonitorRule extends SimpleScheduleExecutableTemplate {

    @Override
    public void process() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting where db_type=?", "mysql");
        for (Map<String, Object> map : list) {
            Monitoe_Mysql.getInstance().monitor(map.get("url") + "", map.get("name") + "", map.get("paw") + "", map.get("db_name") + "");
        }
    }
}
