package weaver.monitor.rule.common.ui.services.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * 容器管理：普通部署的服务清单来自 server_info，k8s 工作负载经 kubectl 替身（stubs/bin/kubectl）。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ContainerEnvServiceTest {
    /** kubectl 替身的状态目录（测试时的工作目录为项目目录） */
    private static final File KUBE = new File("target/kubectl-stub");

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void vmDeploymentListCountsInstancesAndSharedPort() {
        jdbcTemplate.update("delete from server_info where server_name in ('b_vm', 'b_vm2')");
        for (String[] row : new String[][]{{"b_vm_1", "b_vm", "8080"}, {"b_vm_2", "b_vm", "8080"}, {"b_vm_3", "b_vm2", "8080"}, {"b_vm_4", "b_vm2", "8081"}}) {
            jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, is_container_deploy) values (?, ?, ?, 'E10_MICRO', ?, '1', 0)",
                    row[0], MachineInfoManager.getInstance().getLocalMachine().getId(), row[1], row[2]);
        }
        JsonResponse response = rest.postForObject("/getVmDeploymentList.json", Map.of("serverNames", List.of("b_vm", "b_vm2")), JsonResponse.class);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) response.getData();
        assertEquals(2, rows.size());
        Map<String, Object> vm = rows.stream().filter(row -> "b_vm".equals(row.get("serverName"))).findFirst().get();
        assertEquals(2, vm.get("podNum"));
        assertEquals(8080, vm.get("port"));
        // 端口不一致时不给端口
        assertEquals(null, rows.stream().filter(row -> "b_vm2".equals(row.get("serverName"))).findFirst().get().get("port"));
    }

    @Test
    void deploymentIsDescribedAndScaledThroughKubectl() throws Exception {
        File deployment = new File(KUBE, "deployment/b-k8s");
        deployment.getParentFile().mkdirs();
        Files.write(deployment.toPath(), "replicas=2\nimage=b/img:1\n".getBytes(StandardCharsets.UTF_8));
        // E10 的部署名为 weaver-e10
        File e10 = new File(KUBE, "deployment/weaver-e10");
        Files.write(e10.toPath(), "replicas=2\nimage=b/e10:1\n".getBytes(StandardCharsets.UTF_8));

        JsonResponse detail = rest.postForObject("/getDeploymentDetail.json", Map.of("serverName", "b-k8s"), JsonResponse.class);
        assertTrue(detail.getData().toString().contains("2 desired"), detail.getData().toString());

        JsonResponse missing = rest.postForObject("/getDeployYaml.json", Map.of("serverName", "b-none"), JsonResponse.class);
        assertFalse(missing.isSuccess());

        JsonResponse change = rest.postForObject("/changeDeployment.json",
                Map.of("targetPage", "b", "changeDeploymentVOList", List.of(Map.of("serverName", "b-k8s", "nodeNum", 3), Map.of("serverName", "E10", "nodeNum", 3))), JsonResponse.class);
        assertTrue(change.isSuccess());
        for (File scaled : new File[]{deployment, e10}) {
            for (int i = 0; i < 100 && !Files.readString(scaled.toPath()).contains("replicas=3"); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(scaled.toPath()).contains("replicas=3"), scaled.getName());
            scaled.delete();
        }
    }
}
