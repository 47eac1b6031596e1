package weaver.monitor.rule.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DbRoutesTest {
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
     * 每个服务最多 5 条计划重启，第 6 条返回 2；按日期查询、改状态、删除
     */
    @Test
    void restartPlans() {
        jdbcTemplate.update("delete from restart_info where serverId='f_s1'");
        for (int i = 0; i < 5; i++) {
            assertEquals("1", post("restartSave.json", Map.of("serverId", "f_s1", "date", "05月01日", "times", "03:00", "isrepart", 1)));
        }
        assertEquals("2", post("restartSave.json", Map.of("serverId", "f_s1", "date", "05月02日", "times", "03:00", "isrepart", 1)));
        int id = jdbcTemplate.queryForObject("select max(ID) from restart_info where serverId='f_s1'", Integer.class);
        assertEquals("1", post("restarttUpdate.json", Map.of("day", "07月09日", "id", id, "state", 1)));
        List<?> byDate = (List<?>) post("queryRestartInfoByDate.json", Map.of("date", "07月09日"));
        assertTrue(byDate.stream().anyMatch(r -> ((Map<?, ?>) r).get("id").equals(id)), byDate.toString());
        assertEquals("1", post("restartDel.json", Map.of("id", id)));
        assertEquals(4, jdbcTemplate.queryForObject("select count(*) from restart_info where serverId='f_s1'", Integer.class));
        assertTrue(String.valueOf(post("getRestartDate.json", Map.of("times", "23:59"))).matches("\\d\\d月\\d\\d日"));
    }

    /**
     * 配置值新增后更新；空值不写
     */
    @Test
    void clientConfigValues() {
        post("updateConfigValue.json", Map.of("key", "f_k", "value", "v1"));
        post("updateConfigValue.json", Map.of("key", "f_k", "value", "v2"));
        post("updateConfigValue.json", Map.of("key", "f_k", "value", " "));
        assertEquals("v2", post("queryConfigValue.json", Map.of("key", "f_k")));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from CLIENT_CONFIG where CONFIG_KEY='f_k'", Integer.class));
        assertEquals("d", post("queryConfigValue.json", Map.of("key", "f_none", "defaultValue", "d")));
    }

    /**
     * 统计昨天的用户操作日志，删除一个月前的
     */
    @Test
    void userOpLogHousekeeping() {
        long before = ((Number) post("countYesterdayUserOpLogs.json", Map.of())).longValue();
        jdbcTemplate.update("insert into USER_OP_LOG(INFO_TIME,OP_KEY) values(?,'f_y')", LocalDate.now().minusDays(1).atTime(12, 0));
        jdbcTemplate.update("insert into USER_OP_LOG(INFO_TIME,OP_KEY) values(?,'f_old')", LocalDateTime.now().minusMonths(2));
        assertEquals(before + 1, ((Number) post("countYesterdayUserOpLogs.json", Map.of())).longValue());
        post("delMonthAgoUserOpLogs.json", Map.of());
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from USER_OP_LOG where OP_KEY='f_old'", Integer.class));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from USER_OP_LOG where OP_KEY='f_y'", Integer.class));
        jdbcTemplate.update("delete from USER_OP_LOG where OP_KEY='f_y'");
    }

    /**
     * 主节点上 baseserver 的 WEB-INF/lib 中的驱动 jar 拷到 rule-base 目录，rule-base 中 lib 已没有的驱动 jar 删除
     */
    @Test
    void driverJarsSyncIntoRuleBase() throws Exception {
        File root = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "f_baseserver");
        File lib = new File(root, "WEB-INF/lib");
        lib.mkdirs();
        File pgJar = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileUtils.copyFile(pgJar, new File(lib, "postgresql-42.x.jar"));
        File ruleBase = new File(RuntimeUtil.getWebAppRootPath(), "rules/rule-base");
        File stale = new File(ruleBase, "ojdbc-old.jar");
        Files.write(stale.toPath(), new byte[]{1});
        jdbcTemplate.update("delete from server_info where id='f_bs1'");
        jdbcTemplate.update("insert into server_info(id,machine_id,server_name,root_dir,enable) values('f_bs1',?,'weaver-baseserver-service',?,'1')",
                MachineInfoManager.getInstance().getLocalMachine().getId(), root.getAbsolutePath());
        try {
            post("initDbDriverJar.json", Map.of());
        } finally {
            jdbcTemplate.update("delete from server_info where id='f_bs1'");
        }
        assertTrue(new File(ruleBase, "postgresql-42.x.jar").isFile());
        assertFalse(stale.exists());
    }
}
