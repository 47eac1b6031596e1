package weaver.monitor.rule.common.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * The out-of-memory check on the last minute of JVM memory samples, and the firewall check of the master
 * (CentOS only, so it stays silent here).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WarnRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @AfterEach
    void clean() {
        jdbcTemplate.update("delete from server_info where id like 'd\\_oom%'");
        jdbcTemplate.update("delete from JVM_MEM_INFO where SERVERID like 'd\\_oom%'");
    }

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    private boolean oom(String serverId, int[] fgc, double[] oldUsed) {
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_type,server_port,ENABLE) values (?,?,?,'E10_MICRO','8080','1')",
                serverId, MachineInfoManager.getInstance().getLocalMachine().getId(), serverId);
        long now = System.currentTimeMillis();
        for (int i = 0; i < fgc.length; i++) {
            jdbcTemplate.update("insert into JVM_MEM_INFO (INFO_TIME,OC,OU,YGC,FGC,SERVERID) values (?,100,?,1,?,?)",
                    new Timestamp(now - (fgc.length - i) * 10000L), oldUsed[i] * 100, fgc[i], serverId);
        }
        return (Boolean) ((Map<?, ?>) post("checkJvmOOM.json", Map.of("serverId", serverId))).get("warn");
    }

    @Test
    void fullGcGrowthWithAFullOldGenerationWarns() {
        assertTrue(oom("d_oom1", new int[]{10, 11, 12}, new double[]{0.97, 0.98, 0.97}));
        assertEquals(false, oom("d_oom2", new int[]{10, 11, 12}, new double[]{0.97, 0.90, 0.97}));
        assertEquals(false, oom("d_oom3", new int[]{10, 10, 11}, new double[]{0.99, 0.99, 0.99}));
        assertEquals(false, oom("d_oom4", new int[]{}, new double[]{}));
    }

    @Test
    void firewallCheckIsForCentOsOnly() {
        assertNull(post("mainWarnigMonitorPortCheck.json", Map.of()));
    }
}
