package weaver.monitor.rule.common.service;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * 运维平台的操作开关（表 monitor_check）：openMutEvent 登记一个正在进行的操作，平台启动时全部清除
 */
public class MonitorCheckService {

    private MonitorCheckService() {
    }

    public static void deleteAll() {
        SpringContextUtil.getBean(JdbcTemplate.class).update("delete from monitor_check");
    }

    public static void openMutEvent(String apiJson) {
        SpringContextUtil.getBean(JdbcTemplate.class).update("insert into monitor_check(api_json) values(?)", apiJson);
    }
}
