package weaver.monitor.rule.common.warnCenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import stub.security.E10SecurityStandIn;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The customer licence of warn push. The customer id is read from the OA database (a MariaDB database of the
 * security service's data source); the licence itself comes from the security service, whose stand-in always refuses,
 * so the call ends in that refusal.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WarnCenterRoutesTest {
    private static final String SECURITY = "weaver-security-framework-service";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private HttpServer security;

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from server_info where id='d_sec'");
        for (String table : new String[]{"server_install_task", "server_machine", "micro_server"}) {
            jdbcTemplate.update("delete from " + table + " where task_id='d_task20'");
        }
        if (security != null) {
            security.stop(0);
        }
    }

    @Test
    void theRefusedLicenceEndsTheCall() throws Exception {
        JsonResponse noSecurity = rest.postForObject("/getWarnCustomLicense.json", Map.of(), JsonResponse.class);
        assertFalse(noSecurity.isSuccess());
        assertEquals("无法连接OA数据库获取客户id，请检查", noSecurity.getData());

        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "monitor", "monitor"); Statement s = c.createStatement()) {
            s.execute("create database if not exists d_oa");
            s.execute("create table if not exists d_oa.ec_version (CRMID varchar(32))");
            s.execute("delete from d_oa.ec_version");
            s.execute("insert into d_oa.ec_version values ('C1')");
        }
        String master = MachineInfoManager.getInstance().getLocalMachine().getId();
        File install = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_security");
        File config = new File(install, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/d-security.properties");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/d_oa\nspring.datasource.username=monitor\n"
                + "spring.datasource.password=monitor\nspring.datasource.driver-class-name=com.mysql.cj.jdbc.Driver\nspring.datasource.dbType=mysql\n");
        security = E10SecurityStandIn.start("0.0.0.0", 0);
        jdbcTemplate.update("delete from server_info where server_name=?", SECURITY);
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, install_path, server_status, enable) values ('d_sec', ?, ?, 'E10_MICRO', ?, ?, 6, '1')",
                master, SECURITY, String.valueOf(security.getAddress().getPort()), install.getPath());
        jdbcTemplate.update("insert into server_install_task(task_id, install_type, deploy, status, create_time, update_time) "
                + "values ('d_task20', 'install', 'standalone', 4, DATEADD('DAY', 3, CURRENT_TIMESTAMP), CURRENT_TIMESTAMP)");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, install_path, enable, server_port) "
                + "values ('d_sm20', 'E10_MICRO', ?, ?, 4, 'd_task20', ?, 1, '8080')", SECURITY, master, install.getPath());
        jdbcTemplate.update("insert into micro_server(id, server_name, product_name, package_name, data_id, task_id) values ('d_ms20', ?, ?, 'd-security.war', 'd-security.properties', 'd_task20')",
                SECURITY, SECURITY);

        JsonResponse refused = rest.postForObject("/getWarnCustomLicense.json", Map.of(), JsonResponse.class);
        assertFalse(refused.isSuccess());
        assertEquals("暂无权限，请提交license", refused.getData());
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from warn_custom_license where crm_id='C1'", Integer.class));
    }
}
