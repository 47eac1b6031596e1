package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import stub.nacos.NacosStandIn;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.ui.util.InstallRecordFixture;

/**
 * 日志管理：日志级别设置、日志清理登记、日志文件的浏览与删除。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LogManagementServiceTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private JsonResponse post(String operation, Map<String, Object> params) {
        return rest.postForObject("/" + operation + ".json", params, JsonResponse.class);
    }

    @Test
    void loggingLevelKeysAreCheckedAndRowsShowDaysLeft() {
        JsonResponse refused = post("saveLoggingConfig", Map.of("dataId", "weaver-b.properties", "key", "foo", "configValue", "debug"));
        assertFalse(refused.isSuccess());
        jdbcTemplate.update("delete from logging_level_config where data_id='b_data'");
        jdbcTemplate.update("insert into logging_level_config(data_id, config_key, config_value, time) values ('b_data', 'logging.level.b', 'debug', ?)",
                new Timestamp(System.currentTimeMillis() + 10L * 24 * 3600 * 1000 - 60000));
        List<?> rows = (List<?>) post("loggingConfigPage", Map.of()).getData();
        Map<?, ?> row = (Map<?, ?>) rows.stream().filter(r -> "b_data".equals(((Map<?, ?>) r).get("dataId"))).findFirst().get();
        assertEquals("9天", row.get("lastTime"));
    }

    @Test
    void loggingLevelIsPushedToTheConfigCentre(@TempDir File nacos) throws Exception {
        // Nacos 方式：配置中心是替身，在 around_server 中登记
        HttpServer server = NacosStandIn.start(0, nacos);
        File config = new File(nacos, "public/DEFAULT_GROUP/b-log.properties");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "a=1\n".getBytes(StandardCharsets.UTF_8));
        jdbcTemplate.update("delete from logging_level_config where data_id='b-log.properties'");
        jdbcTemplate.update("insert into around_server(id, type, ip, port, deleted) values ('b_nacos', 'nacos', '127.0.0.1', ?, 0)",
                String.valueOf(server.getAddress().getPort()));
        try {
            JsonResponse saved = post("saveLoggingConfig", Map.of("dataId", "b-log.properties", "key", "logging.level.b.x", "configValue", "debug"));
            assertTrue(saved.isSuccess(), String.valueOf(saved.getData()));
            String pushed = Files.readString(config.toPath());
            assertTrue(pushed.contains("logging.level.b.x=debug") && pushed.contains("a=1"), pushed);
            Object id = jdbcTemplate.queryForObject("select id from logging_level_config where data_id='b-log.properties'", Object.class);

            assertTrue(post("deleteLoggingConfig", Map.of("id", id.toString())).isSuccess());
            assertFalse(Files.readString(config.toPath()).contains("logging.level.b.x"));
            assertEquals(0, jdbcTemplate.queryForObject("select count(*) from logging_level_config where data_id='b-log.properties'", Integer.class));
        } finally {
            jdbcTemplate.update("delete from around_server where id='b_nacos'");
            server.stop(0);
        }
    }

    @Test
    void startRegistersMasterLogsAndScanRegistersServiceLogs() throws Exception {
        MachineInfoManager machines = MachineInfoManager.getInstance();
        String masterIp = machines.getLocalMachine().getIp();
        // 启动 10 秒后扫描一次
        Integer master = 0;
        for (int i = 0; i < 300 && master == 0; i++) {
            master = jdbcTemplate.queryForObject("select count(*) from server_manager_log where server_type='Monitor' and ip=? and clear_time='02:00'", Integer.class, masterIp);
            if (master == 0) {
                Thread.sleep(100);
            }
        }
        assertTrue(master > 0);

        jdbcTemplate.update("delete from server_info where id='b_logsvc'");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, server_dir, enable) values ('b_logsvc', ?, 'b-logsvc', 'E10_MICRO', '8090', '/opt/b_x', '1')",
                machines.getLocalMachine().getId());
        LogManagementService.getInstance().initServiceMsg();
        Map<?, ?> page = (Map<?, ?>) post("getAllLogManagerMsg", Map.of("page", 1, "rows", 10, "serverName", "b-logsvc")).getData();
        List<?> records = (List<?>) page.get("records");
        assertFalse(records.isEmpty());
        Map<?, ?> record = (Map<?, ?>) records.get(0);
        assertTrue(record.get("logPath").toString().startsWith("/opt/b_x"), record.toString());
        assertEquals("02:00", record.get("clearTime"));
        // 再扫描不重复登记
        LogManagementService.getInstance().initServiceMsg();
        assertEquals(page.get("total"), ((Map<?, ?>) post("getAllLogManagerMsg", Map.of("page", 1, "rows", 10, "serverName", "b-logsvc")).getData()).get("total"));

        assertTrue((Boolean) post("updateEnable", Map.of("id", record.get("id"), "enable", 0)).getData());
        assertEquals(0, jdbcTemplate.queryForObject("select enable from server_manager_log where id=?", Integer.class, record.get("id")));
    }

    @Test
    void diskClearIsRegisteredPerServer() {
        assertTrue(post("setDiskInfo", Map.of("ID", 9022, "isTimmer", 1, "clearTime", 2, "logNum", 5, "clearLog", "30")).isSuccess());
        assertEquals(5, jdbcTemplate.queryForObject("select logNum from logManagerInfo where serverId = 9022", Integer.class));
    }

    @Test
    void dbUserNamesAreKeyedByAddress() throws Exception {
        InstallRecordFixture.task("c_tlog", "micro", "normal");
        try {
            for (String[] s : new String[][]{{"c-log-pg", "jdbc:postgresql://localhost:5432/e10"}, {"c-log-ms", "jdbc:sqlserver://127.0.0.1:1433;databaseName=e10"}}) {
                String install = InstallRecordFixture.root(s[0]).getAbsolutePath();
                InstallRecordFixture.server("c_tlog", "E10_MICRO", s[0], install, s[0] + ".properties");
                InstallRecordFixture.config(install, s[0] + ".properties", "spring.datasource.username=" + s[0] + "\nspring.datasource.url=" + s[1] + "\n");
            }
            LogManagementService.startFlag = 0L;
            Map<?, ?> names = (Map<?, ?>) post("getDbUserNamesAsyn", Map.of()).getData();
            assertEquals(List.of("c-log-pg"), names.get("127.0.0.1:5432"));
            assertEquals(List.of("c-log-ms"), names.get("127.0.0.1:1433"));
        } finally {
            InstallRecordFixture.clean();
        }
    }

    @Test
    void logFilesAreListedAndDeletedOnTheMaster(@TempDir File logs) throws Exception {
        MachineInfoManager machines = MachineInfoManager.getInstance();
        jdbcTemplate.update("delete from server_info where id='b_logsvc2'");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, enable) values ('b_logsvc2', ?, 'b-logsvc2', 'E10_MICRO', '1')",
                machines.getLocalMachine().getId());
        Files.write(new File(logs, "a.log").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "b.txt").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        String masterIp = machines.getLocalMachine().getIp();

        Map<?, ?> files = (Map<?, ?>) post("getLogFiles", Map.of("serverIp", masterIp, "logId", "b_none", "logPath", logs.getPath(),
                "desc", "4", "start", 0, "end", 10)).getData();
        assertEquals(2, files.get("recordsTotal"));
        assertEquals(Map.of("fileName", "a.log", "fileCount", 5), ((List<?>) files.get("data")).get(0));
        // 登记了文件名的日志只列出该名称的文件
        assertEquals(1, LogManagementService.getInstance().getLocalLogsByCon(logs.getPath(), ".log").size());

        // 只删除该服务器已登记的日志目录中的文件
        File other = new File(logs, "other");
        other.mkdirs();
        Files.write(new File(other, "c.log").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        assertEquals("0", ((Map<?, ?>) post("delLogFiles", Map.of("serverIp", masterIp, "logPath", other.getPath(), "fileName", "c.log")).getData()).get("status"));
        assertTrue(new File(other, "c.log").exists());
        jdbcTemplate.update("delete from server_manager_log where id='b_logdir'");
        jdbcTemplate.update("insert into server_manager_log(id, ip, log_name, log_path, enable) values ('b_logdir', ?, 'b日志', ?, 1)", masterIp, logs.getPath());
        Map<?, ?> deleted = (Map<?, ?>) post("delLogFiles", Map.of("serverIp", masterIp, "logPath", logs.getPath(), "fileName", "a.log,../x")).getData();
        jdbcTemplate.update("delete from server_manager_log where id='b_logdir'");
        assertEquals("1", deleted.get("status"));
        assertFalse(new File(logs, "a.log").exists());
        assertEquals("0", ((Map<?, ?>) post("delLogFiles", Map.of("serverIp", "10.255.0.1", "logPath", logs.getPath(), "fileName", "b.txt")).getData()).get("status"));
        assertTrue(new File(logs, "b.txt").exists());
    }
}
