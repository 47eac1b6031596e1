package weaver.monitor.rule.common.serviceInspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * 巡检：服务 g-jar-svc 的 WEB-INF/lib 有 druid-1.1.22.jar；OA 库（MariaDB g_oa）的 ec_version 为 10.0.2510.01，
 * 由安全服务的配置（配置中心文件 g-security.properties）连接。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceInspectionRoutesTest {
    static final String BASELINE = "10.0.2510.01";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    /**
     * 其他测试留下的没有类型的服务记录（巡检按类型挑选服务时不能为空），测试期间停用
     */
    private List<String> untyped = List.of();

    @BeforeEach
    void oaDatabaseAndServers() throws Exception {
        untyped = jdbcTemplate.queryForList("select id from server_info where enable = '1' and (server_type is null or server_name is null)", String.class);
        untyped.forEach(id -> jdbcTemplate.update("update server_info set enable = '0' where id = ?", id));
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "monitor", "monitor"); Statement s = c.createStatement()) {
            s.execute("create database if not exists g_oa");
            s.execute("create table if not exists g_oa.ec_version(version varchar(50))");
            s.execute("delete from g_oa.ec_version");
            s.execute("insert into g_oa.ec_version values('" + BASELINE + "')");
        }
        FileUtils.writeStringToFile(new File(RuntimeUtil.getMonitorPath(), "nacos/DEFAULT_GROUP/g-security.properties"),
                "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/g_oa\nspring.datasource.username=monitor\n"
                        + "spring.datasource.password=monitor\nspring.datasource.driver-class-name=com.mysql.cj.jdbc.Driver\n", StandardCharsets.UTF_8);
        File lib = new File(RuntimeUtil.getMonitorPath(), "g_jar/WEB-INF/lib");
        lib.mkdirs();
        new File(lib, "druid-1.1.22.jar").createNewFile();
        String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
        jdbcTemplate.update("delete from micro_server where id = 'g_ms1'");
        jdbcTemplate.update("insert into micro_server(id, server_name, data_id, deleted, include_eb) values('g_ms1', 'weaver-security-framework-service', 'g-security.properties', 0, 0)");
        jdbcTemplate.update("delete from server_info where id in ('g_sec1', 'g_jar1', 'g_nginx1')");
        String dir = lib.getParentFile().getParent();
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, server_dir) values('g_sec1', ?, 'weaver-security-framework-service', 'E10_MICRO', '8080', '1', 6, ?)", machineId, dir);
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, root_dir, server_dir) values('g_jar1', ?, 'g-jar-svc', 'E10_MICRO', '8081', '1', 6, ?, ?)",
                machineId, dir, dir);
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, server_dir) values('g_nginx1', ?, 'nginx', 'around_server', '80', '1', 6, '/etc/nginx')", machineId);
        jdbcTemplate.update("delete from jar_fix_info where responsible_person = 'g负责人'");
        jdbcTemplate.update("insert into jar_fix_info(jar_name, baseline_version, fixed_version, responsible_person, issue_description, remark) values('druid', ?, '1.1.23.weaver.20251021', 'g负责人', 'g问题', '')", BASELINE);
    }

    @AfterEach
    void removeServers() {
        untyped.forEach(id -> jdbcTemplate.update("update server_info set enable = '1' where id = ?", id));
        jdbcTemplate.update("delete from server_info where id in ('g_sec1', 'g_jar1', 'g_nginx1')");
        jdbcTemplate.update("delete from micro_server where id = 'g_ms1'");
    }

    private List<Map<String, Object>> rows(String operation, String... ids) {
        List<?> results = (List<?>) post(operation, Map.of("ids", List.of(ids)));
        assertEquals(1, results.size());
        return (List<Map<String, Object>>) ((Map<?, ?>) results.get(0)).get("data");
    }

    /**
     * 全部巡检：各组的结果存入 config_check_result，同一族检查共用一个检查时间
     */
    @Test
    void fullInspectionStoresResults() {
        Map<?, ?> result = (Map<?, ?>) post("check.json", Map.of());
        assertTrue(result.containsKey("Jar包检查"), result.keySet().toString());
        assertEquals(1, jdbcTemplate.queryForObject("select count(distinct create_time) from config_check_result where groupname in ('服务器时区检查', '服务器编码检查')", Integer.class));
        assertTrue(jdbcTemplate.queryForObject("select count(*) from config_check_result where groupname = 'Jar包是否存在已修复问题检查' and flag = 'wrong' and servername = 'g-jar-svc'", Integer.class) > 0);
        // 列出的检查时间能查回该次结果
        Object time = ((Map<?, ?>) ((List<?>) post("queryForTimeList.json", Map.of())).get(0)).get("create_time");
        assertFalse(((List<?>) post("queryForDetailList.json", Map.of("create_time", time))).isEmpty());
    }

    /**
     * 按规则巡检：Jar 包低于修复版本时告警；nginx 没有编译所需模块；未知规则得到一个无数据、不告警的结果
     */
    @Test
    void examineRules() {
        List<?> rules = (List<?>) post("getExamineRules.json", Map.of());
        assertTrue(rules.stream().anyMatch(r -> "nginxConfig".equals(((Map<?, ?>) r).get("ruleId"))));

        List<?> results = (List<?>) post("getExamineResultsException.json", Map.of("ids", List.of("jarVersionConfig")));
        Map<?, ?> jar = (Map<?, ?>) results.get(0);
        assertEquals(true, jar.get("warning"));
        Map<?, ?> druid = (Map<?, ?>) ((List<?>) jar.get("data")).stream().filter(r -> "g-jar-svc".equals(((Map<?, ?>) r).get("serverName"))).findFirst().get();
        assertTrue(String.valueOf(druid.get("msg")).startsWith("需升级:1.1.23.weaver.20251021"), String.valueOf(druid.get("msg")));

        assertTrue(rows("getExamineResultsException.json", "nginxConfig").stream()
                .anyMatch(r -> "nginx-sticky-module-ng".equals(r.get("itemName")) && "wrong".equals(r.get("flag"))));

        Map<?, ?> unknown = (Map<?, ?>) ((List<?>) post("getExamineResultsException.json", Map.of("ids", List.of("g_none")))).get(0);
        assertEquals(false, unknown.get("warning"));
        assertTrue(((List<?>) unknown.get("data")).isEmpty());
    }

    /**
     * 磁盘性能：在本机用 dd 测得写入速度
     */
    @Test
    void diskSpeedProbe() {
        String ip = MachineInfoManager.getInstance().getLocalMachine().getIp();
        Map<String, Object> speed = rows("getExamineResultsException.json", "diskCheck").stream().filter(r -> ip.equals(r.get("ip"))).findFirst().get();
        assertTrue(String.valueOf(speed.get("itemValue")).matches(".*\\d+(\\.\\d+)? [kMG]?B/s.*"), String.valueOf(speed.get("itemValue")));
    }

    /**
     * RabbitMQ（rabbitmqctl 替身，配置 4GB 内存水位、开启管理插件）：水位换算为 GB 后不低于 2GB，插件已开启
     */
    @Test
    void rabbitMqInspection() throws Exception {
        FileUtils.writeStringToFile(new File("target/rabbitmq-stub/rabbitmq.conf"), "vm_memory_high_watermark.absolute = 4GB\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File("target/rabbitmq-stub/enabled_plugins"), "[rabbitmq_management,rabbitmq_management_agent].\n", StandardCharsets.UTF_8);
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, server_dir) values('g_mq1', ?, 'rabbitmq', 'around_server', '5672', '1', 6, '/etc/rabbitmq')",
                MachineInfoManager.getInstance().getLocalMachine().getId());
        try {
            List<Map<String, Object>> rows = rows("getExamineResultsException.json", "rabbitMqConfig");
            assertTrue(rows.stream().anyMatch(r -> "vm_memory_high_watermark.absolute".equals(r.get("itemName"))
                    && String.valueOf(r.get("itemValue")).contains(">4GB<") && "right".equals(r.get("flag"))), rows.toString());
            assertTrue(rows.stream().anyMatch(r -> "rabbitmq.plugin.rabbitmq_management".equals(r.get("itemName")) && "right".equals(r.get("flag"))));
            assertTrue(rows.stream().anyMatch(r -> "rabbitmq_version".equals(r.get("itemName")) && String.valueOf(r.get("itemValue")).contains(">3.7.27<")));
        } finally {
            jdbcTemplate.update("delete from server_info where id = 'g_mq1'");
        }
    }

    /**
     * 高危告警：100 条内的 2 级告警按 ip、服务和标题去重，每条记为有问题
     */
    @Test
    void highRiskWarnings() {
        jdbcTemplate.update("delete from warning_message where id like 'g_hw%'");
        String sql = "insert into warning_message(id, ip, title, server_id, time, in_white_list, level) values(?, '10.9.9.9', ?, null, ?, 0, 2)";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        jdbcTemplate.update(sql, "g_hw1", "g高危A", now);
        jdbcTemplate.update(sql, "g_hw2", "g高危A", now);
        jdbcTemplate.update(sql, "g_hw3", "g高危B", now);
        try {
            List<Map<String, Object>> mine = rows("getExamineResultsException.json", "WarningConfig").stream()
                    .filter(r -> String.valueOf(r.get("fileName")).startsWith("g高危")).collect(java.util.stream.Collectors.toList());
            assertEquals(2, mine.size());
            assertTrue(mine.stream().allMatch(r -> "wrong".equals(r.get("flag")) && "运维平台是否有服务高危告警检查".equals(r.get("group"))));
        } finally {
            jdbcTemplate.update("delete from warning_message where id like 'g_hw%'");
        }
    }

    /**
     * Jar 包修复信息的增删改查
     */
    @Test
    void jarFixInfoMaintenance() {
        assertEquals("success", post("insertJarFixInfo.json", Map.of("jar_name", "g-lib", "baseline_version", "g-1", "fixed_version", "2.0",
                "responsible_person", "g", "issue_description", "d", "remark", "")));
        List<?> found = (List<?>) post("queryJarFixInfoByJarNameAndBaseline.json", Map.of("jar_name", "g-lib", "baseline_version", "g-1"));
        assertEquals(1, found.size());
        Object id = ((Map<?, ?>) found.get(0)).get("id");
        assertEquals("success", post("updateJarFixInfo.json", Map.of("id", id, "jar_name", "g-lib", "baseline_version", "g-1", "fixed_version", "2.1",
                "responsible_person", "g", "issue_description", "d", "remark", "")));
        assertEquals("2.1", ((Map<?, ?>) ((List<?>) post("queryJarFixInfoByBaseline.json", Map.of("baseline_version", "g-1"))).get(0)).get("fixed_version"));
        assertEquals("success", post("deleteJarFixInfoById.json", Map.of("id", id)));
        assertEquals("failed", post("deleteJarFixInfoById.json", Map.of("id", id)));
    }

    /**
     * 巡检历史：检查时间列表、按时间按项目汇总、需修复项；Word 报告含巡检日期和有问题的项
     */
    @Test
    void historyAndReport() throws Exception {
        jdbcTemplate.update("delete from config_check_result where groupname = 'g_group'");
        String insert = "insert into config_check_result(groupname, project, ip, servername, filename, itemname, itemvalue, recommendedvalue, msg, flag, color, create_time)"
                + " values('g_group', 'g_project', '10.9.9.9', 'g-svc', 'g.conf', ?, 'v', 'r', 'g修复说明', ?, 'red', '2001-02-03 04:05:06')";
        jdbcTemplate.update(insert, "g_item1", "wrong");
        jdbcTemplate.update(insert, "g_item2", "right");
        assertTrue(((List<?>) post("queryForTimeList.json", Map.of())).stream().anyMatch(t -> "2001-02-03 04:05:06".equals(((Map<?, ?>) t).get("create_time"))));
        Map<?, ?> byProject = (Map<?, ?>) post("queryForList.json", Map.of("create_time", "2001-02-03 04:05:06"));
        assertEquals(2, ((Map<?, ?>) byProject.get("g_project")).get("cnt"));
        assertEquals(2, ((List<?>) post("queryForDetailList.json", Map.of("create_time", "2001-02-03 04:05:06"))).size());

        File report = new File((String) post("queryForListReport.json", Map.of()));
        try (XWPFDocument docx = new XWPFDocument(new FileInputStream(report))) {
            String text = new XWPFWordExtractor(docx).getText();
            assertTrue(text.contains("巡检日期：" + LocalDate.now()), text);
            assertTrue(text.contains("10.9.9.9 g.conf g_item1\tv\tg修复说明"), text);
            assertFalse(text.contains("#{"));
        } finally {
            jdbcTemplate.update("delete from config_check_result where groupname = 'g_group'");
        }
    }
}
