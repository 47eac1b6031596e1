package weaver.monitor.rule.common.systemBakup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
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
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SystemBakupRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Map<?, ?> post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return (Map<?, ?>) res.getData();
    }

    private Map<?, ?> submit(String path, String bakTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("bakTime", bakTime);
        params.put("ip", MachineInfoManager.getInstance().getLocalMachine().getIp());
        params.put("bakupPath", path);
        params.put("backupCycle", "1");
        return post("submitSystemBakup.json", params);
    }

    /**
     * 开关：start 开启、stop 关闭，每次改动记下当时的时间；其他取值失败
     */
    @Test
    void backupSwitch() throws Exception {
        assertEquals(1, post("setSystemBackupStatus.json", Map.of("type", "start")).get("status"));
        assertEquals("1", post("getSystemBakupSwitchStatus.json", Map.of()).get("status"));
        String started = jdbcTemplate.queryForObject("select max(update_time) from SYSTEMBAKUP_SWITCH", String.class);
        Thread.sleep(1100);
        post("setSystemBackupStatus.json", Map.of("type", "stop"));
        assertEquals("0", post("getSystemBakupSwitchStatus.json", Map.of()).get("status"));
        assertNotEquals(started, jdbcTemplate.queryForObject("select max(update_time) from SYSTEMBAKUP_SWITCH", String.class));
        assertEquals(0, post("setSystemBackupStatus.json", Map.of("type", "pause")).get("status"));
    }

    /**
     * 备份策略：空目录提交成功并可读回；非空目录、未登记的 ip 与缺少参数均失败；自检给出汇总、各项和日志文件
     */
    @Test
    void policyAndSelfCheck() throws Exception {
        File empty = new File(RuntimeUtil.getMonitorPath(), "g_bak/empty");
        FileUtils.deleteQuietly(empty);
        empty.mkdirs();
        File used = new File(RuntimeUtil.getMonitorPath(), "g_bak/used");
        FileUtils.writeStringToFile(new File(used, "old.zip"), "x", StandardCharsets.UTF_8);

        assertTrue(String.valueOf(submit(used.getPath(), "02:00").get("data")).contains("不为空"));
        Map<?, ?> ok = submit(empty.getPath(), "02:00");
        assertEquals(1, ok.get("status"), String.valueOf(ok));
        assertEquals("提交备份设置成功", ok.get("data"));
        Map<?, ?> config = post("getSystemBakupConfig.json", Map.of());
        assertEquals(empty.getPath(), config.get("bakupPath"));
        assertEquals("1", config.get("backupCycle"));
        assertTrue(String.valueOf(post("submitSystemBakup.json", Map.of("bakTime", "02:00", "ip", "10.255.255.1", "bakupPath", "/tmp/x", "backupCycle", "1"))
                .get("data")).contains("未找到指定IP的机器信息"));
        assertEquals(0, post("submitSystemBakup.json", Map.of("bakTime", "02:00")).get("status"));

        Map<?, ?> detected = (Map<?, ?>) post("detectSystemBackupEnv.json", Map.of()).get("data");
        Map<?, ?> summary = (Map<?, ?>) detected.get("summary");
        assertTrue(((Number) summary.get("pass")).intValue() > 0, String.valueOf(detected));
        assertTrue(!((List<?>) detected.get("items")).isEmpty());
        assertTrue(new File((String) detected.get("logFile")).isFile());
    }

    /**
     * 备份时机与空间：到了备份时间且从未备份时该备份，当天已备份过则不备份；占用上限为 0 时一个服务都不备份，上限足够时全部备份
     */
    @Test
    void runDecisions() throws Exception {
        File empty = new File(RuntimeUtil.getMonitorPath(), "g_bak/run");
        FileUtils.deleteQuietly(empty);
        empty.mkdirs();
        File serviceDir = new File(RuntimeUtil.getMonitorPath(), "g_bak/g-bak-svc");
        FileUtils.writeByteArrayToFile(new File(serviceDir, "data.bin"), new byte[64 * 1024]);
        jdbcTemplate.update("delete from server_info where id = 'g_bak1'");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, server_dir) values('g_bak1', ?, 'g-bak-svc', 'E10_MICRO', '8090', '1', 6, ?)",
                MachineInfoManager.getInstance().getLocalMachine().getId(), serviceDir.getPath());
        // 其他测试留下的没有类型的服务记录会使空间统计失败，测试期间停用
        List<String> untyped = jdbcTemplate.queryForList("select id from server_info where enable = '1' and (server_type is null or server_name is null)", String.class);
        untyped.forEach(id -> jdbcTemplate.update("update server_info set enable = '0' where id = ?", id));
        try {
            PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, Map.of("lastBackupTime", ""));
            assertEquals(1, submit(empty.getPath(), LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))).get("status"));
            assertEquals(true, rest.postForObject("/timeCheck.json", Map.of(), JsonResponse.class).getData());
            PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, Map.of("lastBackupTime", LocalDate.now().toString()));
            assertEquals(false, rest.postForObject("/timeCheck.json", Map.of(), JsonResponse.class).getData());

            PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, Map.of("maxOccupiedSpace", "0"));
            assertTrue(((List<?>) rest.postForObject("/diskSpaceCheck.json", Map.of(), JsonResponse.class).getData()).isEmpty());
            PropUtil.putSafeProperties(ConfigPath.ECOLOGY_BACKUP_PATH, Map.of("maxOccupiedSpace", "100000"));
            List<?> all = (List<?>) rest.postForObject("/diskSpaceCheck.json", Map.of(), JsonResponse.class).getData();
            assertTrue(all.stream().anyMatch(s -> "g-bak-svc".equals(((Map<?, ?>) s).get("serverName"))), String.valueOf(all));
        } finally {
            untyped.forEach(id -> jdbcTemplate.update("update server_info set enable = '1' where id = ?", id));
            jdbcTemplate.update("delete from server_info where id = 'g_bak1'");
        }
    }

    /**
     * 进度：按任务汇总，全部完成为备份完成，有失败为备份异常；还原按钮要授权，安全服务替身拒绝
     */
    @Test
    void progressAndHistory() throws Exception {
        post("getSystemBakupSwitchStatus.json", Map.of());
        jdbcTemplate.update("delete from SYSTEMBAKUP_PROCESS where task_id in ('g_t1', 'g_t2')");
        String insert = "insert into SYSTEMBAKUP_PROCESS(id, task_id, file_name, process, status, start_time, end_time) values(?, ?, ?, '100', ?, ?, ?)";
        jdbcTemplate.update(insert, "g_p1", "g_t1", "g-a.zip", "备份完成", "2001-01-01 01:00:00", "2001-01-01 01:10:00");
        jdbcTemplate.update(insert, "g_p2", "g_t1", "g-b.zip", "备份完成", "2001-01-01 01:01:00", "2001-01-01 01:11:00");
        jdbcTemplate.update(insert, "g_p3", "g_t2", "g-a.zip", "备份失败", "2001-01-02 01:00:00", "2001-01-02 01:10:00");
        HttpServer security = E10SecurityStandIn.start("0.0.0.0", 0);
        File auth = new File(RuntimeUtil.getMonitorConf(), "auth/emonitor.auth");
        FileUtils.writeStringToFile(auth, "g", StandardCharsets.UTF_8);
        jdbcTemplate.update("delete from server_info where server_name = 'weaver-security-framework-service'");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status) values('g_sec2', ?, 'weaver-security-framework-service', 'E10_MICRO', ?, '1', 6)",
                MachineInfoManager.getInstance().getLocalMachine().getId(), String.valueOf(security.getAddress().getPort()));
        try {
            assertTrue(((Number) post("getSystemBakupProgress.json", Map.of("currentPage", "1", "pageSize", "10")).get("total")).intValue() >= 3);
            List<?> tasks = (List<?>) post("getSystemBakupProgressByTask.json", Map.of()).get("data");
            Map<?, ?> t1 = (Map<?, ?>) tasks.stream().filter(t -> "g_t1".equals(((Map<?, ?>) t).get("taskId"))).findFirst().get();
            assertEquals("备份完成", t1.get("status"));
            assertEquals("2001-01-01 01:01:00", t1.get("startTime"));
            assertEquals(2, ((List<?>) t1.get("list")).size());
            assertEquals(false, t1.get("showRecoveryButton"));
            Map<?, ?> t2 = (Map<?, ?>) tasks.stream().filter(t -> "g_t2".equals(((Map<?, ?>) t).get("taskId"))).findFirst().get();
            assertEquals("备份异常", t2.get("status"));
        } finally {
            security.stop(0);
            FileUtils.deleteQuietly(auth);
            jdbcTemplate.update("delete from server_info where id = 'g_sec2'");
            jdbcTemplate.update("delete from SYSTEMBAKUP_PROCESS where task_id in ('g_t1', 'g_t2')");
        }
    }
}
