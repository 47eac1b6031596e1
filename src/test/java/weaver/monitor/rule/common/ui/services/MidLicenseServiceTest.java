package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

import weaver.monitor.common.MidType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.middleware.Middleware;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.impl.PAS;

/**
 * 中间件授权。测试的平台用 Tomcat（无需授权），这里换成 PAS 中间件：授权照常检查，
 * 测试只给已过期的授权，上传被拒、检测不通过，发放时没有可发的授权。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MidLicenseServiceTest {
    private static final String EXPIRED = "<license-root><license-group><license>"
            + "<license-element key=\"expiration\" value=\"2020-01-01\"/></license></license-group></license-root>";

    @Autowired
    TestRestTemplate rest;

    private MidType midType;
    private MidType servicesMidType;
    private Object middleware;
    private Object servicesMiddleware;
    private final File masterLicense = new File(PlatformConfigHelper.monitorMidPath, "conf/primetonlicense.xml");

    private static Field field(String name) throws Exception {
        Field field = MiddlewareContext.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @BeforeEach
    void usePas() throws Exception {
        midType = PlatformConfigHelper.midTypeEnum;
        servicesMidType = PlatformConfigHelper.ServicesMidTypeEnum;
        middleware = field("middleware").get(null);
        servicesMiddleware = field("Servicesmiddleware").get(null);
        Middleware pas = new PAS();
        PlatformConfigHelper.midTypeEnum = MidType.PAS;
        PlatformConfigHelper.ServicesMidTypeEnum = MidType.PAS;
        field("middleware").set(null, pas);
        field("Servicesmiddleware").set(null, pas);
    }

    @AfterEach
    void restore() throws Exception {
        PlatformConfigHelper.midTypeEnum = midType;
        PlatformConfigHelper.ServicesMidTypeEnum = servicesMidType;
        field("middleware").set(null, middleware);
        field("Servicesmiddleware").set(null, servicesMiddleware);
        masterLicense.delete();
    }

    private JsonResponse upload(String fileName, String content) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForObject("/uploadLiceseFile.json", new HttpEntity<>(form, headers), JsonResponse.class);
    }

    private static Map<?, ?> body(JsonResponse response) {
        return (Map<?, ?>) response.getData();
    }

    @Test
    void uploadRejectsScriptsAndExpiredLicences() {
        assertEquals("-2", body(upload("x.sh", "echo")).get("code"));
        Map<?, ?> expired = body(upload("primetonlicense.xml", EXPIRED));
        assertEquals("-2", expired.get("code"));
        assertTrue(expired.get("msg").toString().contains("2020-01-01"), expired.toString());
        assertFalse(new File(MiddlewareContext.getLicensePath()).exists());
        // 上传被拒，没有可发放的授权
        Map<?, ?> push = body(rest.postForObject("/pushMidLicense.json", Map.of("machineIp", ""), JsonResponse.class));
        assertEquals("-2", push.get("code"));
        assertTrue(push.get("msg").toString().contains("未找到license文件"), push.toString());
    }

    @Test
    void expiredMiddlewareLicenceFailsTheCheckAndIsListed() throws Exception {
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        // 读不到授权时不拦截
        assertTrue(new MidLicenseService().checkLicenseInfo(masterIp));
        masterLicense.getParentFile().mkdirs();
        Files.write(masterLicense.toPath(), EXPIRED.getBytes(StandardCharsets.UTF_8));
        assertFalse(new MidLicenseService().checkLicenseInfo(masterIp));

        // 一页一台，取主节点所在的那一页（别的测试登记的机器可能排在前面）
        List<String> ips = MachineInfoManager.getInstance().getMachineInfos().stream().map(m -> m.getIp()).collect(Collectors.toList());
        Map<?, ?> page = (Map<?, ?>) body(rest.postForObject("/getLicenseInfoList.json", Map.of("currentPage", ips.indexOf(masterIp) + 1, "pageSize", 1), JsonResponse.class)).get("data");
        assertEquals(ips.size(), page.get("total"));
        List<?> rows = (List<?>) page.get("data");
        assertEquals(1, rows.size());
        assertEquals(masterIp, ((Map<?, ?>) rows.get(0)).get("ip"));
        assertEquals("2020-01-01", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) rows.get(0)).get("list")).get(0)).get("expiryDate"));
    }

    @Test
    void licenceListAnswersEveryTime() {
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        for (int i = 0; i < 2; i++) {
            JsonResponse all = rest.postForObject("/getAllLicenseInfo.json", Map.of(), JsonResponse.class);
            assertTrue(all.isSuccess(), String.valueOf(all.getData()));
            assertTrue(String.valueOf(all.getData()).contains(masterIp), String.valueOf(all.getData()));
        }
        // 末页之后的一页：空列表，总数仍是节点数
        int nodes = MachineInfoManager.getInstance().getMachineInfos().size();
        JsonResponse past = rest.postForObject("/getLicenseInfoList.json", Map.of("currentPage", nodes + 1, "pageSize", 1), JsonResponse.class);
        assertTrue(past.isSuccess(), String.valueOf(past.getData()));
        Map<?, ?> page = (Map<?, ?>) body(past).get("data");
        assertEquals(nodes, page.get("total"));
        assertEquals(List.of(), page.get("data"));
    }
}
