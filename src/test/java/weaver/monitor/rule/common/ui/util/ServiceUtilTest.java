package weaver.monitor.rule.common.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import stub.nacos.NacosStandIn;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.util.PropUtil;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServiceUtilTest {
    @Autowired
    TestRestTemplate rest;

    @AfterEach
    void clean() {
        InstallRecordFixture.clean();
    }

    private JsonResponse post(String operation, Map<String, ?> params) {
        return rest.postForObject("/" + operation, params, JsonResponse.class);
    }

    @Test
    void deployTypeOfAMiddlewareIsDecidedOnceAndKept() {
        InstallRecordFixture.task("c_t14", "micro", "normal");
        InstallRecordFixture.server("c_t14", "around_server", "c-mq", "/opt/c-mq", null);
        InstallRecordFixture.jdbc().update("insert into around_server(id, type, ip, install_type, task_id) values ('c_mq', 'c-mq', '127.0.0.1', 2, 'c_t14')");
        PropUtil.putSafeProperties(InstallConfigConstant.SERVER_DEPLOY_CONFIG_PATH, "c-mq", "");

        assertEquals("docker", ServiceUtil.getServerDeployType("c-mq"));
        assertEquals("docker", PropUtil.getProperties(InstallConfigConstant.SERVER_DEPLOY_CONFIG_PATH, "c-mq"));
        InstallRecordFixture.jdbc().update("update around_server set install_type = 0 where id = 'c_mq'");
        assertEquals("docker", ServiceUtil.getServerDeployType("c-mq"));
        assertEquals("", ServiceUtil.getServerDeployType("c-not-installed"));
    }

    @Test
    void mergedServiceMustMatchTheMergeToolRecord() throws Exception {
        String install = InstallRecordFixture.root("c_merge").getAbsolutePath();
        InstallRecordFixture.task("c_t15", "micro", "normal");
        InstallRecordFixture.server("c_t15", "E10_MICRO", "c-merged", install, "c-merged.properties");
        InstallRecordFixture.jdbc().update("update micro_server set is_merge = 1 where server_name = 'c-merged'");
        InstallRecordFixture.jdbc().update("insert into merge_module(task_id, service_name, service_include, deleted) values ('c_t15', 'c-merged', 'c-a', 0), ('c_t15', 'c-merged', 'c-b', 0)");
        File metadata = new File(install, "webapps/ROOT/WEB-INF/classes/allinone-merge-metadata.properties");
        metadata.getParentFile().mkdirs();
        Files.write(metadata.toPath(), "merge_metadata_services=c-a,c-b\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(true, post("checkMergeInfo.json", Map.of("serviceName", "c-merged")).getData());
        Files.write(metadata.toPath(), "merge_metadata_services=c-a,c-c\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(false, post("checkMergeInfo.json", Map.of("serviceName", "c-merged")).getData());
        assertEquals(false, post("checkMergeInfo.json", Map.of("serviceName", "c-unknown")).getData());
    }

    @Test
    void middlewareProbes() throws Exception {
        HttpServer nacos = NacosStandIn.start(0, InstallRecordFixture.root("c_nacos_probe"));
        Process redis = new ProcessBuilder("redis-server", "--port", "16391", "--bind", "127.0.0.1", "--requirepass", "c_pw",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String port = String.valueOf(nacos.getAddress().getPort());
            assertEquals(true, post("checkServer.json", Map.of("name", "nacos", "ip", "127.0.0.1", "port", port)).getData());
            nacos.stop(0);
            // 连不上 nacos 时检测结果为 false
            assertEquals(false, post("checkServer.json", Map.of("name", "nacos", "ip", "127.0.0.1", "port", port)).getData());

            for (int i = 0; i < 50; i++) {
                try (Socket socket = new Socket("127.0.0.1", 16391)) {
                    break;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            assertTrue(ServiceUtil.checkServer("redis", "127.0.0.1", "16391", "", "c_pw", ""));
            assertFalse(ServiceUtil.checkServer("redis", "127.0.0.1", "16391", "", "wrong", ""));
            assertFalse(ServiceUtil.checkServer("kafka", "127.0.0.1", "9092", "", "", ""));
        } finally {
            nacos.stop(0);
            redis.destroy();
        }
    }

    @Test
    void commandsAndPropertiesOfTheMaster() {
        assertEquals("hi", ServiceUtil.doLinuxNew(InstallRecordFixture.MASTER, "", "", "echo hi", "", "").trim());
        assertEquals(null, ServiceUtil.doLinuxNew(InstallRecordFixture.MASTER, "", "", " ", "", ""));
        assertEquals("linux", post("getOs.json", Map.of("machineId", InstallRecordFixture.MASTER)).getData());
        assertEquals("", post("getOs.json", Map.of("machineId", "c-no-machine")).getData());
        String ip = MachineInfoManager.getInstance().getLocalMachine().getIp();
        assertFalse(((String) post("getHostName.json", Map.of("ip", ip)).getData()).isEmpty());
    }

    @Test
    void rabbitMqManagementAddressesUseTheInstallerPort() throws Exception {
        File yml = new File(InstallConstant.PACKAGE_PATH, "ansible-rabbitmq/rabbitmq.yml");
        yml.getParentFile().mkdirs();
        Files.write(yml.toPath(), "- hosts: all\n  vars:\n    rabbitmq_management_port: 15673\n".getBytes(StandardCharsets.UTF_8));
        InstallRecordFixture.task("c_t18", "micro", "normal");
        InstallRecordFixture.server("c_t18", "around_server", "rabbitmq", "/opt/c-rabbitmq", null);

        List<String> hosts = (List<String>) post("getRabbitMqManageHostAuto.json", Map.of()).getData();
        assertTrue(hosts.contains(MachineInfoManager.getInstance().getLocalMachine().getIp() + ":15673"), hosts.toString());
    }
}
