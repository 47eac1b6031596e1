package weaver.monitor.rule.common.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;
import weaver.monitor.rule.common.util.CommandUtil;

/**
 * The command catalogue of another machine's agent (the agent stand-in), and an agent that does not answer.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SystemRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private JsonResponse post(String operation, Map<String, ?> params) {
        return rest.postForObject("/" + operation, params, JsonResponse.class);
    }

    @Test
    void agentCommandsAndTheirLog() throws Exception {
        RobotAgentFixture.start(jdbcTemplate);
        File catalogue = new File(RobotAgentFixture.root(), "app/conf/commands.json");
        catalogue.getParentFile().mkdirs();
        Files.writeString(catalogue.toPath(), "[{\"name\":\"d_disk\",\"command\":\"df -h\",\"description\":\"磁盘\"}]");
        JsonResponse commands = post("getOtherCommands.json", Map.of("ip", RobotAgentFixture.IP));
        assertTrue(commands.isSuccess(), String.valueOf(commands.getData()));
        assertEquals("df -h", ((Map<?, ?>) ((List<?>) commands.getData()).get(0)).get("command"));

        CommandUtil.executeRemoteCommand(RobotAgentFixture.MACHINE_ID, "echo d_cmd_log");
        JsonResponse logs = post("getOtherRealTimeCmdLogs.json", Map.of("ip", RobotAgentFixture.IP, "page", 1, "pageSize", 5));
        assertTrue(logs.isSuccess(), String.valueOf(logs.getData()));
        Map<?, ?> first = (Map<?, ?>) ((List<?>) ((Map<?, ?>) logs.getData()).get("list")).get(0);
        assertEquals("echo d_cmd_log", first.get("name"));
        assertEquals("d_cmd_log", String.valueOf(first.get("output")).trim());

        JsonResponse lost = post("getOtherCommands.json", Map.of("ip", "127.0.0.9"));
        assertFalse(lost.isSuccess());
        assertEquals("127.0.0.9代理失联", lost.getData());
    }
}
