package weaver.monitor.rule.common.middleware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.pojo.LicenseDetail;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MiddlewareRoutesTest {
    @Autowired
    TestRestTemplate rest;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    private String masterIp() {
        return MachineInfoManager.getInstance().getLocalMachine().getIp();
    }

    /**
     * The platform's middleware (Tomcat by default) has no licence to expire; a vendor's licence that its tool
     * cannot read is refused
     */
    @Test
    void licence() throws Exception {
        Map<?, ?> info = (Map<?, ?>) post("getMidLicenseInfo.json", Map.of("ip", masterIp()));
        assertEquals("永久", info.get("expiryDate"));
        File licence = new File(RuntimeUtil.getMonitorPath(), "e_mid/license.dat");
        FileUtils.writeStringToFile(licence, "project_name=e\nend_date=2999-01-01\n", StandardCharsets.UTF_8);
        assertEquals("无法获取当前授权过期时间，请查看授权是否合法!",
                MiddlewareContext.getMiddlewarebymidtype(MidType.TONGWEB).checkLicense(masterIp(), licence.getPath()));
    }

    /**
     * Expiry and binding rules of an uploaded licence, and the dates the vendors' tools print
     */
    @Test
    void licenceRules() {
        Middleware middleware = MiddlewareContext.getMiddlewarebymidtype(MidType.TONGWEB);
        assertEquals("当前上传的授权已过期（到期时间2000-01-01），请换一个授权提交!", middleware.checkLicenseExpiryDate("2000-01-01"));
        assertEquals("", middleware.checkLicenseExpiryDate("2999-12-31"));
        assertEquals("", middleware.checkLicenseExpiryDate("永久"));
        assertEquals("无法获取当前授权过期时间，请查看授权是否合法!", middleware.checkLicenseExpiryDate("err"));

        LicenseDetail bound = new LicenseDetail();
        bound.setBindIp("10.0.0.9");
        bound.setExpiryDate("2999-12-31");
        assertEquals("当前上传的授权为绑定ip:10.0.0.9 的授权，请按单个服务器单个上传!", middleware.checkLicenseDetail(null, bound));
        assertTrue(middleware.checkLicenseDetail("10.0.0.8", bound).startsWith("当前上传的授权绑定节点ip:10.0.0.9"));
        assertEquals("", middleware.checkLicenseDetail("10.0.0.9", bound));

        assertEquals("2024-01-31", MiddlewareContext.formatDate("20240131"));
        assertEquals("2024-01-31", MiddlewareContext.formatDate("2024-01-31 08:00:00"));
        assertEquals("31/01/2024", MiddlewareContext.formatDate("31/01/2024"));
    }

    /**
     * The architecture of a machine, as its arch command reports it
     */
    @Test
    void architecture() throws Exception {
        Process arch = new ProcessBuilder("arch").start();
        String expected = new String(arch.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(expected, post("getArch.json", Map.of("ip", masterIp())));
    }
}
