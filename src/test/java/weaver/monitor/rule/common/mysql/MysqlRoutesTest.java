package weaver.monitor.rule.common.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;

/**
 * Monitoring of a MySQL data source (the MariaDB of .ci/services) recorded in dbSetting.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MysqlRoutesTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/mysql";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from dbSetting where db_name like 'd\\_%'");
        jdbcTemplate.update("delete from Mysql_date where mysqlName like 'd\\_%'");
    }

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    @Test
    void statusDeltasAndWarningsOfARecordedServer() {
        assertEquals(1, post("testMysql.json", Map.of("url", URL, "name", "monitor", "paw", "monitor")));
        assertEquals(0, post("testMysql.json", Map.of("url", URL, "name", "monitor", "paw", "d_wrong")));

        jdbcTemplate.update("insert into dbSetting (db_name,db_type,url,name,paw) values ('d_mysql','mysql',?,'monitor','monitor'),('d_badpw','mysql',?,'monitor','d_wrong')", URL, URL);
        MysqlMonitorRule rule = new MysqlMonitorRule();
        rule.process();
        rule.process();
        assertTrue(jdbcTemplate.queryForObject("select count(*) from Mysql_date where mysqlName='d_mysql'", Integer.class) >= 1);
        assertEquals(1, jdbcTemplate.queryForObject("select isNow from dbSetting where db_name='d_mysql'", Integer.class));
        assertEquals(0, jdbcTemplate.queryForObject("select isNow from dbSetting where db_name='d_badpw'", Integer.class));

        Map<?, ?> binlog = entry(post("getMysqlBinLogWaring.json", Map.of()));
        String logBin = (String) ((Map<?, ?>) ((List<?>) binlog.get("mysqlData")).get(0)).get("logBin");
        assertTrue("ON".equals(logBin) || "OFF".equals(logBin), logBin);
        assertTrue(((List<?>) entry(post("getMysqlMasterWarings.json", Map.of())).get("mysqlData")).isEmpty());
    }

    /**
     * the entry of d_mysql; the unreachable server is left out
     */
    private static Map<?, ?> entry(Object warnings) {
        List<?> list = (List<?>) warnings;
        assertTrue(list.stream().noneMatch(w -> "d_badpw".equals(((Map<?, ?>) w).get("mysqlName"))), list.toString());
        return (Map<?, ?>) list.stream().filter(w -> "d_mysql".equals(((Map<?, ?>) w).get("mysqlName"))).findFirst().orElseThrow();
    }
}
