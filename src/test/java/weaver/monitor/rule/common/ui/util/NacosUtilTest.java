package weaver.monitor.rule.common.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import stub.nacos.NacosStandIn;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NacosUtilTest {
    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    @Test
    void configCentreReadsResolveEnvValuesAndListAll() throws Exception {
        File store = InstallRecordFixture.root("c_nacos_store");
        HttpServer nacos = NacosStandIn.start(0, store);
        try {
            InstallRecordFixture.task("c_t12", "micro", "normal");
            InstallRecordFixture.jdbc().update("insert into around_server(id, type, ip, port, task_id) values ('c_nacos', 'nacos', '127.0.0.1', ?, 'c_t12')",
                    String.valueOf(nacos.getAddress().getPort()));
            File dir = InstallRecordFixture.root("c_nacos_push");
            dir.mkdirs();
            File weaver = new File(dir, "c-weaver.properties");
            Files.write(weaver.toPath(), "a=${env.X:1}\nb=2\n".getBytes(StandardCharsets.UTF_8));
            File env = new File(dir, "weaver-env.properties");
            Files.write(env.toPath(), "env.X=7\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(NacosUtil.pushConfig("DEFAULT_GROUP", "c-weaver.properties", weaver.getAbsolutePath()));
            assertTrue(NacosUtil.pushConfig("DEFAULT_GROUP", "weaver-env.properties", env.getAbsolutePath()));
            NacosUtil.invalidate("weaver-env.properties", false);

            assertEquals("7", NacosUtil.getSingleConfigByDataId("c-weaver.properties", "a"));
            assertEquals("2", NacosUtil.getSingleConfigByDataId("c-weaver.properties", "b"));
            assertEquals(null, NacosUtil.getSingleConfigByDataId("c-weaver.properties", "c"));

            File all = InstallRecordFixture.root("c_nacos_all");
            assertTrue(rest.postForObject("/fetchAllConfigs.json", Map.of("path", all.getAbsolutePath()), JsonResponse.class).isSuccess());
            assertEquals("2", PropUtil.getProperties(new File(all, "c-weaver.properties").getAbsolutePath(), "b"));
        } finally {
            nacos.stop(0);
        }
    }

    @Test
    void upgradePackageMergesIntoTheConfigCentreAndReverts() throws Exception {
        File store = InstallRecordFixture.root("c_nacos_up");
        HttpServer nacos = NacosStandIn.start(0, store);
        try {
            InstallRecordFixture.task("c_t14", "micro", "normal");
            InstallRecordFixture.jdbc().update("insert into around_server(id, type, ip, port, task_id) values ('c_nacos_up', 'nacos', '127.0.0.1', ?, 'c_t14')",
                    String.valueOf(nacos.getAddress().getPort()));
            File live = new File(store, "public/DEFAULT_GROUP/c-up.properties");
            live.getParentFile().mkdirs();
            Files.writeString(live.toPath(), "a=0\nforced=orig\n");
            File work = InstallRecordFixture.root("c_up_work");
            new File(work, "configFile").mkdirs();
            Files.writeString(new File(work, "configFile/c-up.properties").toPath(), "a=1\nforced=9\nnew=3\n");
            Files.writeString(new File(work, "customConfigRule.json").toPath(),
                    "[{\"configKey\":\"forced\",\"keyMatchRule\":\"精确匹配\",\"customModifyType\":\"强制覆盖\",\"refVal\":\"F\"}]");

            JsonResponse response = rest.postForObject("/upgradeE10Config.json", Map.of("configPath", work.getPath()), JsonResponse.class);
            assertEquals(Map.of("status", 1), response.getData());
            assertEquals("a=0 forced=F new=3", String.join(" ", Files.readAllLines(live.toPath())));
            assertEquals(true, rest.postForObject("/revert.json", Map.of("configPath", work.getPath(), "fileName", "c-up.properties"), JsonResponse.class).getData());
            assertEquals("a=0 forced=orig", String.join(" ", Files.readAllLines(live.toPath())));
        } finally {
            nacos.stop(0);
        }
    }

    @Test
    void batchEditOfLocalConfigCanBeReverted() throws Exception {
        String install = InstallRecordFixture.root("c_batch").getAbsolutePath();
        InstallRecordFixture.task("c_t13", "micro", "normal");
        InstallRecordFixture.server("c_t13", "E10_MICRO", "c-batch-service", install, "c-batch.properties");
        File config = InstallRecordFixture.config(install, "c-batch.properties", "u=jdbc:mysql://c-old:3306/x\nk=v\n");

        JsonResponse response = rest.postForObject("/updateConfigBatch.json", Map.of("sourceValue", "c-old", "targetValue", "c-new"), JsonResponse.class);
        assertEquals(true, response.getData());
        assertEquals("jdbc:mysql://c-new:3306/x", PropUtil.getProperties(config.getAbsolutePath(), "u"));
        // 推送记录带旧值，改过的 key 记为 1
        assertEquals("jdbc:mysql://c-old:3306/x|1", InstallRecordFixture.jdbc().queryForObject("select concat(old_value, '|', type) from server_config_info_history "
                + "where data_id = 'c-batch.properties' and `key` = 'u' order by id desc limit 1", String.class));

        File work = null;
        for (File dir : new File(InstallConstant.NACOS_FILE_PATH).listFiles()) {
            if (new File(dir, "target/c-batch.properties").isFile() && (work == null || dir.lastModified() > work.lastModified())) {
                work = dir;
            }
        }
        assertTrue(new File(work, "source/c-batch.properties").isFile());
        rest.postForObject("/revertConfigByTid.json", Map.of("taskId", work.getName()), JsonResponse.class);
        assertEquals("jdbc:mysql://c-old:3306/x", PropUtil.getProperties(config.getAbsolutePath(), "u"));
    }
}
