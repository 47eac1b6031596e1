package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.rule.common.cluster.AppClusterConfig;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.RsaUtil;

/**
 * 配置项修改：配置项定义在 app/conf/&lt;中间件&gt;.configOptions.properties，本机的配置文件直接修改。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConfigManageServiceTest {
    @Autowired
    TestRestTemplate rest;

    private static String option(String name, String file, String extra) {
        String prefix = "configOptions." + name + ".";
        return prefix + "configShowName=" + name + "\n" + prefix + "configMatch=server.max\n" + prefix + "canShow=1\n"
                + prefix + "configFile.fileStorageWay=1\n" + prefix + "configFile.fileType=1\n" + prefix + "configFile.configPathType=1\n"
                + prefix + "configFile.configPath=" + file + "\n" + extra.replace("@", prefix);
    }

    private Map<?, ?> modify(String name, String value) {
        JsonResponse response = rest.postForObject("/modifyConfigNoServer.json",
                Map.of("configOptionName", name, "value", value, "ip", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()), JsonResponse.class);
        return (Map<?, ?>) response.getData();
    }

    @Test
    void localConfigOptionIsReadAndModified() throws Exception {
        File file = new File(RuntimeUtil.getMonitorPath(), "b_config/a.properties");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "server.max=100\n".getBytes(StandardCharsets.UTF_8));
        File options = new File(RuntimeUtil.getMonitorAppConf(), PlatformConfigHelper.ServicesMidType() + ".configOptions.properties");
        options.getParentFile().mkdirs();
        Files.write(options.toPath(), (option("b_t", file.getPath(), "@canModify=1\n@configValuesVerify=\\\\d+\n@sort=2\n")
                + option("b_ro", file.getPath(), "@canModify=0\n@sort=1\n")
                + option("b_pw", file.getPath(), "@canModify=1\n@ciphertext=1\n@sort=0\n")).getBytes(StandardCharsets.UTF_8));
        // 修改时间变了才重新读取定义
        options.setLastModified(System.currentTimeMillis() + 1000);

        assertEquals(true, modify("b_t", "300").get("status"));
        assertEquals("300", PropUtil.getProperties(file.getPath(), "server.max"));
        // 校验不通过、不可修改的配置项不写文件
        assertEquals(false, modify("b_t", "abc").get("status"));
        assertEquals(false, modify("b_ro", "1").get("status"));
        assertEquals("300", PropUtil.getProperties(file.getPath(), "server.max"));

        List<?> values = (List<?>) rest.postForObject("/getValueNoServer.json",
                Map.of("ip", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()), JsonResponse.class).getData();
        Map<?, ?> value = (Map<?, ?>) values.stream().filter(v -> "b_t".equals(((Map<?, ?>) v).get("configName"))).findFirst().get();
        assertEquals("300", value.get("value"));

        // 密文配置项：页面用平台公钥加密提交，写入文件的是明文；读出时加密返回
        assertEquals(true, modify("b_pw", RsaUtil.doFinal("secret")).get("status"));
        assertEquals("secret", PropUtil.getProperties(file.getPath(), "server.max"));
        String shown = (String) ((Map<?, ?>) ((List<?>) rest.postForObject("/getValueNoServer.json",
                Map.of("ip", AppClusterConfig.getInstance().getLOCAL_INTRANET_IP_USE()), JsonResponse.class).getData()).stream()
                .filter(v -> "b_pw".equals(((Map<?, ?>) v).get("configName"))).findFirst().get()).get("value");
        assertNotEquals("secret", shown);
        assertEquals("secret", RsaUtil.doFinal(shown));
        assertTrue(options.delete());
    }
}
