package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.util.PropUtil;

/**
 * A standalone upgrade (no nacos around server) merges the package's config into the service's local config
 * centre: keys the service lacks are added, its own values stay.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConfigProcessTest {
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        for (String table : new String[]{"server_install_task", "server_machine", "micro_server"}) {
            jdbcTemplate.update("delete from " + table + " where task_id='d_task'");
        }
    }

    @Test
    void standaloneUpgradeMergesIntoTheLocalConfigCentre() throws Exception {
        File install = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_svc");
        File center = new File(install, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center");
        center.mkdirs();
        Files.writeString(new File(center, "d-a.properties").toPath(), "a=0\nold=1\n");
        jdbcTemplate.update("insert into server_install_task(task_id, install_type, deploy, status, create_time, update_time) "
                + "values ('d_task', 'install', 'standalone', 4, DATEADD('DAY', 2, CURRENT_TIMESTAMP), CURRENT_TIMESTAMP)");
        jdbcTemplate.update("insert into server_machine(id, server_type, server_name, machine_id, status, task_id, install_path, enable, server_port) "
                + "values ('d_sm', 'E10_MICRO', 'd-svc', ?, 4, 'd_task', ?, 1, '8080')", MachineInfoManager.getInstance().getLocalMachine().getId(), install.getPath());
        jdbcTemplate.update("insert into micro_server(id, server_name, product_name, package_name, data_id, task_id) values ('d_ms', 'd-svc', 'd-svc', 'd-svc.war', 'd-a.properties', 'd_task')");

        File work = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_upgrade");
        new File(work, "configFile").mkdirs();
        Files.writeString(new File(work, "configFile/d-a.properties").toPath(), "a=1\nnewkey=2\n");
        Files.writeString(new File(work, "d-svc.txt").toPath(), "d-a.properties\n");

        JsonResponse result = rest.postForObject("/upgrade.json", Map.of("workDir", work.getPath()), JsonResponse.class);
        assertEquals(Map.of("status", 1), result.getData());
        Properties merged = PropUtil.getProperties(new File(center, "d-a.properties"));
        assertEquals("0", merged.getProperty("a"));
        assertEquals("1", merged.getProperty("old"));
        assertEquals("2", merged.getProperty("newkey"));
        assertTrue(new File(work, "nacosFile/d-svc/target/d-a.properties").isFile());
    }
}
