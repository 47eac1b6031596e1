package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

import com.sun.net.httpserver.HttpServer;

import stub.security.E10SecurityStandIn;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * E10 授权：安全服务是替身，授权接口总是拒绝；各查询止于这一拒绝。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenseServiceTest {
    private static final String SECURITY = "weaver-security-framework-service";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private HttpServer security;

    @BeforeEach
    void securityServiceOnMaster() throws Exception {
        // 主节点上的安全服务：平台按主节点 IP 或 127.0.0.1 访问
        security = E10SecurityStandIn.start("0.0.0.0", 0);
        jdbcTemplate.update("delete from server_info where server_name=?", SECURITY);
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, server_status, enable) values ('b_sec', ?, ?, 'E10_MICRO', ?, 6, '1')",
                MachineInfoManager.getInstance().getLocalMachine().getId(), SECURITY, String.valueOf(security.getAddress().getPort()));
    }

    @AfterEach
    void stop() {
        jdbcTemplate.update("delete from server_info where id='b_sec'");
        security.stop(0);
    }

    private Object post(String operation, Map<String, Object> params) {
        JsonResponse response = rest.postForObject("/" + operation + ".json", params, JsonResponse.class);
        assertTrue(response.isSuccess(), operation + ": " + response.getData());
        return response.getData();
    }

    @Test
    void licenceQueriesStopAtTheRefusal() {
        assertEquals(1, ((Map<?, ?>) post("checkLicenseInfo", Map.of())).get("status"));
        assertEquals("获取过期时间异常，联系赵四", post("getLicenseExpireDate", Map.of()));
        Map<?, ?> info = (Map<?, ?>) post("getLicenseInfoMsg", Map.of());
        assertEquals("", info.get("licenseCode"));
        assertNull(info.get("expireDate"));
        Map<?, ?> modules = (Map<?, ?>) post("getModulelLicenseMsg", Map.of("currentPageStr", "1", "pageSizeStr", "10", "type", "FB"));
        assertEquals(0, modules.get("status"));
        // 专项标识取自授权信息
        assertEquals(false, post("checkZxbsExist", Map.of()));
    }

    @Test
    void licenceAlertNeedsTheVersionGate() {
        // 启动后第一次不检查，之后 E10 基线读不到时也不告警
        assertNull(post("licenseWarringMessage", Map.of()));
        assertNull(post("licenseWarringMessage", Map.of()));
    }

    @Test
    void uploadAcceptsOnlyLicenseFiles() {
        for (String name : List.of("x.txt", "../a.license")) {
            LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            form.add("file", new ByteArrayResource("x".getBytes()) {
                @Override
                public String getFilename() {
                    return name;
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            JsonResponse response = rest.postForObject("/uploadLicenseFile.json", new HttpEntity<>(form, headers), JsonResponse.class);
            assertEquals("Error", response.getData(), name);
        }
        LicenseService service = new LicenseService();
        assertTrue(service.licenseFileCheck("a.LICENSE", null));
        assertFalse(service.licenseFileCheck("a.license.sh", null));
        assertTrue(service.licenseFileCheck("a.license%00", null));
        assertFalse(service.licenseFileCheck("a%00.sh.license", null));
    }

    @Test
    void inventoryMapsMachineIpsToServicePorts() {
        jdbcTemplate.update("delete from machine_info where id in ('b_m1', 'b_m2')");
        jdbcTemplate.update("delete from server_info where id in ('b_inv1', 'b_inv2')");
        jdbcTemplate.update("insert into machine_info(id, machine_name, ip, enable) values ('b_m1', 'b_m1', '10.0.0.5', '1'), ('b_m2', 'b_m2', '10.0.0.6', '1')");
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable) values "
                + "('b_inv1', 'b_m1', 'b_svc', 'E10_MICRO', '8080', '1'), ('b_inv2', 'b_m1', 'b_svc', 'E10_MICRO', '8081', '1')");
        List<?> inventory = (List<?>) post("getAllServerIpAndServicesName", Map.of());
        // 同名的第二个服务名后加一个空格
        Map<?, ?> services = (Map<?, ?>) inventory.stream().map(m -> ((Map<?, ?>) m).get("10.0.0.5")).filter(m -> m != null).findFirst().get();
        assertEquals(java.util.Set.of("b_svc", "b_svc "), services.keySet());
        assertEquals(java.util.Set.of(8080, 8081), new java.util.HashSet<>(services.values()));
        assertTrue(inventory.contains(Map.of("10.0.0.6", Map.of("e-monitor", 9081))), inventory.toString());
    }
}
