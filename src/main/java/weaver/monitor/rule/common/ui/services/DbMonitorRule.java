package weaver.monitor.rule.common.ui.services;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.util.SpringContextUtil;

/**
 * 业务数据库监控：按 dbSetting 的每一行（db_type 为 pg、dm、st、oracle、sqlserver）采集一次，
 * 各采集器自己决定本次要收集的内容（指标每分钟，活跃SQL每5分钟）。
 */
public class DbMonitorRule extends SimpleScheduleExecutableTemplate {

    @Override
    public void process() {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        List<Map<String, Object>> list = jdbcTemplate.queryForList("select * from dbSetting");
        for (Map<String, Object> map : list) {
            String dbType = map.get("db_type") + "";
            String url = map.get("url") + "";
            String name = map.get("name") + "";
            String paw = map.get("paw") + "";
            String dbName = map.get("db_name") + "";
            try {
                switch (dbType) {
                    case "pg":
                        PGService.getPGDate(url, name, paw, dbName);
                        break;
                    case "dm":
                        DMService.getDMDate(url, name, paw, dbName);
                        break;
                    case "st":
                        STService.getSTDate(url, name, paw, dbName);
                        break;
                    case "oracle":
                        OracleService.getOracleDate(url, name, paw, dbName);
                        break;
                    case "sqlserver":
                        SqlServerService.getSqlServerDate(url, name, paw, dbName);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                logger.error("数据库{}监控数据采集失败", dbName, e);
            }
        }
    }
}
