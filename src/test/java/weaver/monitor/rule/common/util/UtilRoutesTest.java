package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
import weaver.monitor.rule.common.cluster.RobotAgentFixture;

/**
 * Pre-install checks and disk write speed for Elasticsearch, through their routes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UtilRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    @Test
    void preInstallChecks() throws Exception {
        assertEquals(true, post("isPortOpen.json", Map.of("host", "127.0.0.1", "port", 80)));
        assertEquals(false, post("isPortOpen.json", Map.of("host", "127.0.0.1", "port", 1)));
        // package/check/checkport.sh laid at the start answers on the master
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        assertEquals(false, post("portCheck.json", Map.of("ip", masterIp, "port", 80)));
        assertEquals(true, post("portCheck.json", Map.of("ip", masterIp, "port", 1)));

        File dir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_check");
        FileUtils.deleteDirectory(dir);
        assertEquals(true, post("dirAvailableCheck.json", Map.of("path", dir.getPath())));
        new File(dir, "x").mkdirs();
        assertEquals(false, post("dirAvailableCheck.json", Map.of("path", dir.getPath())));

        String master = MachineInfoManager.getInstance().getLocalMachine().getId();
        Map<?, ?> dirs = (Map<?, ?>) post("dirsCheck.json", Map.of("machineIds", List.of(master), "dirPath", dir.getPath()));
        assertEquals(false, dirs.get("status"));
        assertTrue(String.valueOf(dirs.get("msg")).contains("存在重复安装"));
        assertEquals(true, ((Map<?, ?>) post("dirsCheck.json", Map.of("machineIds", List.of(master), "dirPath", dir.getPath() + "/x"))).get("status"));

        // a machine whose agent does not answer is reported, not failed on
        jdbcTemplate.update("delete from machine_info where id='d_gone'");
        jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,sort_order,enable) values ('d_gone','d_gone','Linux','127.0.0.9',93,'1')");
        assertEquals(false, ((Map<?, ?>) post("dirsCheck.json", Map.of("machineIds", List.of("d_gone"), "dirPath", dir.getPath()))).get("status"));

        // another machine answers through its agent
        RobotAgentFixture.start(jdbcTemplate);
        assertEquals(true, post("fileExistsCheck.json", Map.of("machineId", RobotAgentFixture.MACHINE_ID, "fileFullPath", dir.getPath() + "/x")));
        assertEquals(false, post("fileExistsCheck.json", Map.of("machineId", RobotAgentFixture.MACHINE_ID, "fileFullPath", dir.getPath() + "/y")));
    }

    @Test
    void diskSpeedIsSavedAndJudged() throws Exception {
        String es = RuntimeUtil.E_MONITOR_ROOT_PATH;
        Map<?, ?> result = (Map<?, ?>) post("performDiskCheck.json", Map.of("ip", "127.0.0.1", "esInstallPath", es));
        assertTrue(((Number) result.get("writeSpeedMBps")).doubleValue() > 0, result.toString());
        File saved = new File(DiskCheckConfig.getDiskCheckFilePath("127.0.0.1"));
        String json = Files.readString(saved.toPath());
        assertTrue(json.contains("writeSpeedMBps"), json);

        Files.writeString(saved.toPath(), json.replaceAll("\"writeSpeedMBps\":[0-9.E]+", "\"writeSpeedMBps\":5"));
        String verdict = (String) post("checkDiskCompliance.json", Map.of("ip", "127.0.0.1", "esInstallPath", es));
        assertTrue(verdict.contains("5.0MB/s，低于 ES 要求"), verdict);
        Files.writeString(saved.toPath(), json.replaceAll("\"writeSpeedMBps\":[0-9.E]+", "\"writeSpeedMBps\":25"));
        assertNull(post("checkDiskCompliance.json", Map.of("ip", "127.0.0.1", "esInstallPath", es)));
    }
}
