package weaver.monitor.rule.common.mysql;

import cn.hutool.core.map.MapUtil;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import weaver.monitor.core.RuleScheduler;
import weaver.monitor.rule.ui.UIRule;

/**
 * MySQL 数据源的页面操作（主从、binlog 告警，正在执行的 SQL，连接测试）；启动时登记 MySQL 监控规则。
 */
@Component
public class MysqlRoutes implements ApplicationRunner {

    /**
     * MySQL 监控规则的间隔（毫秒），与 Monitoe_Mysql 计数差的折算一致
     */
    private static final long MYSQL_MONITOR_INTERVAL = 10000L;

    private final RuleScheduler scheduler;

    public MysqlRoutes(RuleScheduler scheduler) {
        this.scheduler = scheduler;
        UIRule.route("getMysqlMasterWarings.json", (request, response, params) -> Monitoe_Mysql.getMysqlMasterWarings());
        UIRule.route("getMysqlBinLogformatWaring.json", (request, response, params) -> Monitoe_Mysql.getMysqlBinLogformatWaring());
        UIRule.route("getMysqlBinLogWaring.json", (request, response, params) -> Monitoe_Mysql.getMysqlBinLogWaring());
        UIRule.route("getMysqlThreadSqlWaring.json", (request, response, params) -> {
            Monitoe_Mysql.getMysqlThreadSqlWaring();
            return null;
        });
        UIRule.route("testMysql.json", (request, response, params) ->
                MysqlUtil.getInstance().testMysql(MapUtil.getStr(params, "url"), MapUtil.getStr(params, "name"), MapUtil.getStr(params, "paw")));
    }

    @Override
    public void run(ApplicationArguments args) {
        scheduler.schedule(new MysqlMonitorRule(), MYSQL_MONITOR_INTERVAL);
    }
}
