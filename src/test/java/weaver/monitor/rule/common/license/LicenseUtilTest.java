package weaver.monitor.rule.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import stub.security.E10SecurityStandIn;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.ui.util.InstallRecordFixture;
import weaver.monitor.util.PropUtil;

/**
 * The security service's licence endpoints refuse, so each licence step ends at that refusal.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LicenseUtilTest {
    @Autowired
    TestRestTemplate rest;

    HttpServer security;
    String port;
    File licenseFile;

    @BeforeEach
    void securityServiceOnTheMaster() throws Exception {
        security = E10SecurityStandIn.start(0);
        port = String.valueOf(security.getAddress().getPort());
        String install = InstallRecordFixture.root("c_security").getAbsolutePath();
        InstallRecordFixture.task("c_t19", "micro", "normal");
        String id = InstallRecordFixture.server("c_t19", "E10_MICRO", "weaver-security-framework-service", install, null);
        InstallRecordFixture.jdbc().update("update server_machine set server_port = ? where id = ?", port, id);
        InstallRecordFixture.jdbc().update("update server_info set server_status = 6 where id = ?", id);
        licenseFile = new File(install, "webapps/ROOT/WEB-INF/license/c.license");
        licenseFile.getParentFile().mkdirs();
        licenseFile.createNewFile();
    }

    @AfterEach
    void clean() {
        security.stop(0);
        InstallRecordFixture.clean();
    }

    private Object post(String operation, Map<String, ?> params) {
        return rest.postForObject("/" + operation, params, JsonResponse.class).getData();
    }

    @Test
    void licenceStepsEndAtTheRefusal() {
        assertEquals(false, post("bakupLicenseFile.json", Map.of()));
        assertTrue(licenseFile.isFile());
        assertEquals(false, post("uploadLicense.json", Map.of()));

        Map<String, Object> reload = (Map<String, Object>) post("reloadLicenseChange.json", Map.of("ip", "127.0.0.1", "port", port));
        assertEquals(0, ((Map<String, Object>) reload.get("data")).get("status"));
        assertEquals("reloadLicense失败", ((Map<String, Object>) reload.get("data")).get("message"));
        assertEquals(false, post("reloadLicenseConfirm.json", Map.of("ip", "127.0.0.1", "port", port)));
        assertEquals(false, post("reloadLicense.json", Map.of("ip", "127.0.0.1", "port", port)));
        assertEquals(false, post("endingLicense.json", Map.of("version", "10.0.2", "devOpsUrl", "http://127.0.0.1:9081")));
        assertEquals(false, post("cancleReloadLicense.json", Map.of()));
        assertTrue(licenseFile.isFile());
    }

    @Test
    void containerLicenceNeedsTheSecurityAddress() {
        File docker = new File(RuntimeUtil.getExtConfigFilePath(), "dockerLicense.properties");
        docker.delete();
        docker.getParentFile().mkdirs();
        assertNull(LicenseUtil.getDockerLicneseMsg());
        assertEquals("", PropUtil.getProperties(docker.getAbsolutePath(), "securityIP"));
        Map<String, Object> upload = (Map<String, Object>) post("uploadLicenseDocker.json", Map.of());
        assertTrue(String.valueOf(((Map<String, Object>) upload.get("data")).get("message")).contains("未配置license信息"));
        assertFalse((Boolean) post("reloadLicenseConfirmDocker.json", Map.of()));

        PropUtil.putSafeProperties(docker.getAbsolutePath(), "securityIP", "127.0.0.1");
        PropUtil.putSafeProperties(docker.getAbsolutePath(), "securityPort", port);
        assertEquals(port, LicenseUtil.getDockerLicneseMsg().get("securityPort"));
        assertFalse((Boolean) post("reloadLicenseConfirmDocker.json", Map.of()));
        docker.delete();
    }
}
