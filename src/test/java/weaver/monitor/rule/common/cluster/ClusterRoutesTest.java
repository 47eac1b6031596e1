package weaver.monitor.rule.common.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClusterRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @LocalServerPort
    int port;

    @BeforeEach
    void agent() throws Exception {
        RobotAgentFixture.start(jdbcTemplate);
    }

    private JsonResponse post(String operation, Map<String, ?> params) {
        return rest.postForObject("/" + operation, params, JsonResponse.class);
    }

    /**
     * The agent list holds the second machine; its inspection reaches the agent's health, E10 and upgrade plugins
     */
    @Test
    void agentInspection() throws Exception {
        JsonResponse page = post("getPageMS.json", Map.of("page", 1, "size", 50));
        assertTrue(String.valueOf(page.getData()).contains(RobotAgentFixture.IP), String.valueOf(page.getData()));
        assertEquals("4a2d64d6-458d-4b37-98fd-045fd4ad22a5", ((Map<?, ?>) post("getMasterInfo.json", Map.of()).getData()).get("machineId"));
        try (PageMessages messages = new PageMessages(port, "e_agentPage")) {
            post("checkAgentStatusForMonitor.json", Map.of("targetPage", "e_agentPage",
                    "monitors", List.of(Map.of("ip", RobotAgentFixture.IP, "monitorStatus", 1))));
            JSONObject message = messages.await(m -> "agentStatus".equals(m.getString("dataType")), 30);
            assertNotNull(message, String.valueOf(messages.all()));
            JSONArray items = message.getJSONObject("data").getJSONArray("checkItems");
            for (String key : new String[]{"coreHttp", "e10", "aes", "ruleUpgrade"}) {
                assertTrue(items.stream().anyMatch(i -> key.equals(((JSONObject) i).getString("key")) && ((JSONObject) i).getIntValue("status") == 1), key + ":" + items);
            }
        }
    }

    /**
     * An id the agent cannot place waits in sync_serverid; once the agent has the service, the retry thread clears it
     */
    @Test
    void serverIdSync() throws Exception {
        // a directory the agent has not been told of yet; the key column is varchar(50) on H2: a short one
        String dir = "/tmp/e_s" + System.nanoTime() % 1000000;
        String key = RobotAgentFixture.IP + "-8091-e_sync-" + dir;
        jdbcTemplate.update("delete from sync_serverid where ipPort=?", key);
        post("syncServerId.json", Map.of("ip", RobotAgentFixture.IP, "serverName", "e_sync", "serverPort", "8091", "serverDir", dir, "serverId", "e_sync_id"));
        assertEquals(1, jdbcTemplate.queryForObject("select count(*) from sync_serverid where ipPort=?", Integer.class, key));

        assertEquals(true, post("syncServerInfo.json", Map.of("id", "e_sync_id", "serverName", "e_sync", "serverport", "8091", "serverDir", dir,
                "startServerSh", dir + "/start.sh", "machineInfo", Map.of("ip", RobotAgentFixture.IP))).getData());
        for (int i = 0; i < 30 && jdbcTemplate.queryForObject("select count(*) from sync_serverid where ipPort=?", Integer.class, key) > 0; i++) {
            Thread.sleep(1000);
        }
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from sync_serverid where ipPort=?", Integer.class, key));
    }
}
