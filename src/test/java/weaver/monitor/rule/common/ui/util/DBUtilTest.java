package weaver.monitor.rule.common.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;
import weaver.monitor.vo.output.check.CheckDbResult;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DBUtilTest {
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    @Test
    void finalDbNameComesFromMergeModuleThenFromDbInfo() {
        InstallRecordFixture.task("c_t1", "micro", "normal");
        InstallRecordFixture.jdbc().update("insert into merge_module(task_id, db_include, db_name, deleted) values ('c_t1', 'c_hrm', 'c_m', 0)");
        assertEquals("c_m", DBUtil.getFinalDB("c_t1", "c_hrm"));

        InstallRecordFixture.jdbc().update("insert into server_install_db_info(task_id, db_name, new_db_name) values ('c_t1', 'c_m', 'c_m2')");
        assertEquals("c_m2", DBUtil.getFinalDB("c_t1", "c_hrm"));
        assertEquals("c_other", DBUtil.getFinalDB("c_t1", "c_other"));
    }

    @Test
    void passwordIsGeneratedOnceAndConfiguredOneWins() {
        String pwd = DBUtil.getRundomPwd(24);
        assertEquals(24, pwd.length());
        assertTrue(pwd.matches(".*\\d.*") && pwd.matches(".*[a-z].*") && pwd.matches(".*[A-Z].*"));

        String user = "c_u" + System.nanoTime();
        String generated = DBUtil.getPassWordByUser(user, "c_t2");
        assertEquals(generated, PropUtil.getProperties(InstallConstant.DB_CONFIG_PATH, user));
        assertEquals(generated, DBUtil.getPassWordByUser(user, "c_t2"));

        InstallRecordFixture.jdbc().update("insert into server_install_config(config_key, config_value, taskId) values (?, 'c_set', 'c_t2')", "db.password." + user);
        assertEquals("c_set", DBUtil.getPassWordByUser(user, "c_t2"));
        assertEquals("imapp", DBUtil.getUserName("db_im", "c_t2", "Mysql"));
        assertEquals("c_any", DBUtil.getUserName("c_any", "c_t2", "PG"));
    }

    @Test
    void mainDbFollowsTheServiceConfig() throws Exception {
        assertEquals("ecology", DBUtil.getDBNameByUrl("mysql", "u", "jdbc:mysql://h:3306/ecology?x=1"));
        assertEquals("e10", DBUtil.getDBNameByUrl("sqlserver", "u", "jdbc:sqlserver://h:1433;DatabaseName=e10;a=b"));
        assertEquals("u", DBUtil.getDBNameByUrl("oracle", "u", "jdbc:oracle:thin:@h:1521/orcl"));

        String install = InstallRecordFixture.root("c_sync").getAbsolutePath();
        InstallRecordFixture.task("c_t3", "micro", "normal");
        InstallRecordFixture.server("c_t3", "E10_MICRO", "c-sync-service", install, "c-sync.properties");
        InstallRecordFixture.config(install, "c-sync.properties", "spring.datasource.dbType=mysql\nspring.datasource.url=jdbc:mysql://127.0.0.1:3306/c_newdb?a=1\n");

        JsonResponse response = rest.postForObject("/syncMainDB.json", Map.of(), JsonResponse.class);
        assertTrue(response.isSuccess());
        assertEquals("c_newdb", InstallRecordFixture.jdbc().queryForObject("select main_db from micro_server where server_name = 'c-sync-service'", String.class));
    }

    @Test
    void standAloneGrantsOnPostgres() throws Exception {
        try (Connection admin = DriverManager.getConnection(PG + "postgres", "monitor", "monitor"); Statement st = admin.createStatement()) {
            st.execute("drop database if exists c_pub");
            st.execute("create database c_pub");
            st.execute("drop role if exists c_ecology");
            st.execute("create role c_ecology");
        }
        try (Connection conn = DriverManager.getConnection(PG + "c_pub", "monitor", "monitor")) {
            try (Statement st = conn.createStatement()) {
                st.execute("create schema monitor");
                st.execute("create table monitor.c_a(id int)");
            }
            assertFalse(DBUtil.checkStandAloneRight(conn, "c_ecology", "PG"));
            String script = DBUtil.getStandAloneRightSql("monitor", "PG", "c_ecology", false);
            assertTrue(script.endsWith("standAloneRight_c_ecology_lower.sql"));
            String sql = new String(Files.readAllBytes(new File(script).toPath()));
            assertTrue(sql.contains("grant usage on schema monitor to c_ecology;"));
            try (Statement st = conn.createStatement()) {
                for (String line : sql.split(";")) {
                    if (!line.isBlank()) {
                        st.execute(line);
                    }
                }
            }
            assertTrue(DBUtil.checkStandAloneRight(conn, "c_ecology", "PG"));
        }

        // 非 Oracle 类的库无需授权，单体环境的授权操作直接通过
        String install = InstallRecordFixture.root("c_pg_e10").getAbsolutePath();
        InstallRecordFixture.task("c_t4", "standalone", "normal");
        InstallRecordFixture.server("c_t4", "E10_MICRO", "E10", install, "weaver.properties");
        InstallRecordFixture.config(install, "weaver.properties", "spring.datasource.dbType=pg\n");
        JsonResponse response = rest.postForObject("/runStandAloneRightSql.json", Map.of(), JsonResponse.class);
        assertTrue(response.isSuccess());
        assertEquals("权限检测通过，无需执行权限脚本", response.getData());
    }

    @Test
    void connectionCheckOnTheMaster() throws Exception {
        Map<String, String> params = Map.of("driver", "org.mariadb.jdbc.Driver", "url", MARIADB + "mysql",
                "username", "monitor", "password", "wrong");
        CheckDbResult denied = DBUtil.remoteCheckDbConnection(InstallRecordFixture.MASTER, params);
        assertFalse(denied.getSuccess());
        assertTrue(denied.getMsg().contains("Access denied"), denied.getMsg());

        CheckDbResult ok = DBUtil.remoteCheckDbConnection(InstallRecordFixture.MASTER, Map.of("driver", "org.mariadb.jdbc.Driver",
                "url", MARIADB + "mysql", "username", "monitor", "password", "monitor"));
        assertTrue(ok.getSuccess());
    }

    @Test
    void connectionThrottleFollowsDbSetting() {
        InstallRecordFixture.jdbc().update("delete from dbSetting where db_name like 'c\\_%'");
        InstallRecordFixture.jdbc().update("insert into dbSetting(db_name, isNow) values ('c_now0', 0), ('c_now1', 1)");
        assertTrue(DBUtil.shouldAttemptConnection("c_now0"));
        assertFalse(DBUtil.shouldAttemptConnection("c_now0"));
        assertTrue(DBUtil.shouldAttemptConnection("c_now1"));
        assertTrue(DBUtil.shouldAttemptConnection("c_now1"));
        assertFalse(DBUtil.shouldAttemptConnection("c_missing"));
        InstallRecordFixture.jdbc().update("delete from dbSetting where db_name like 'c\\_%'");
    }

    @Test
    void dbTypeCatalogueIsWrittenAndHidesUnnamedTypes() {
        File file = new File(InstallConfigConstant.DBTYPE_INFO_PATH);
        file.delete();
        file.getParentFile().mkdirs();
        JsonResponse response = rest.postForObject("/getDbTypeList.json", Map.of(), JsonResponse.class);
        assertTrue(file.isFile());
        List<Map<String, String>> types = (List<Map<String, String>>) response.getData();
        assertTrue(types.stream().anyMatch(t -> "Mysql".equals(t.get("dbType"))));
        assertTrue(types.stream().noneMatch(t -> "DB2".equals(t.get("dbType"))));
    }

    @Test
    void innerMysqlIsRecognised() throws Exception {
        String install = InstallRecordFixture.root("c_inner_e10").getAbsolutePath();
        InstallRecordFixture.task("c_t5", "micro", "normal");
        InstallRecordFixture.server("c_t5", "E10_MICRO", "E10", install, "weaver.properties");
        InstallRecordFixture.config(install, "weaver.properties", "spring.datasource.dbType=mysql\n"
                + "commondb.spring.datasource.url=jdbc:mysql://127.0.0.1:3308/e?a=1\n");
        InstallRecordFixture.jdbc().update("insert into server_install_config(config_key, config_value, taskId) values ('dbMode', 'inner', 'c_t5')");

        Map<String, Object> info = (Map<String, Object>) rest.postForObject("/getE10DbInfo.json", Map.of(), JsonResponse.class).getData();
        assertEquals("内置数据库", info.get("dbMode"));
        assertEquals("3308", info.get("mysqlPort"));

        InstallRecordFixture.jdbc().update("update server_install_config set config_value = 'outer' where taskId = 'c_t5'");
        info = (Map<String, Object>) rest.postForObject("/getE10DbInfo.json", Map.of(), JsonResponse.class).getData();
        assertNotEquals("内置数据库", info.get("dbMode"));

        InstallRecordFixture.config(install, "weaver.properties", "spring.datasource.dbType=pg\n");
        info = (Map<String, Object>) rest.postForObject("/getE10DbInfo.json", Map.of(), JsonResponse.class).getData();
        assertEquals("外联数据库", info.get("dbMode"));
    }
}
