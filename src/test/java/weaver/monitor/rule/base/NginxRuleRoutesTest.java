package weaver.monitor.rule.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

/**
 * nginx rule sets on this machine's nginx: a server on 127.0.0.1:18391 in /etc/nginx/conf.d/e10.conf,
 * registered as the master's nginx service.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class NginxRuleRoutesTest {
    static final File CONF_DIR = new File("/etc/nginx/conf.d");
    static final File CONF = new File(CONF_DIR, "e10.conf");

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void nginxService() throws Exception {
        Files.write(CONF.toPath(), ("server {\n    listen 127.0.0.1:18391;\n    location /build {\n        return 200 \"build\";\n    }\n"
                + "    location /actuator/health {\n        return 200 \"health\";\n    }\n}\n").getBytes(StandardCharsets.UTF_8));
        reload();
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, install_path, enable) values ('a_nginx', ?, 'nginx', '/etc/nginx', '1')",
                MachineInfoManager.getInstance().getLocalMachine().getId());
    }

    @AfterEach
    void removeService() throws Exception {
        jdbcTemplate.update("delete from server_info where id = 'a_nginx'");
        for (File file : backups()) {
            file.delete();
        }
        CONF.delete();
        reload();
    }

    static void reload() throws Exception {
        new ProcessBuilder("nginx", "-s", "reload").inheritIO().start().waitFor();
    }

    static File[] backups() {
        return CONF_DIR.listFiles((dir, name) -> name.startsWith("e10.conf-") && name.endsWith(".bak"));
    }

    JsonResponse post(String operation, Map<String, Object> body) {
        return rest.postForObject("/" + operation, body, JsonResponse.class);
    }

    /**
     * The answer of nginx once its new workers give the expected one (or the last answer).
     */
    static String get(String path, String expected) throws Exception {
        String body = null;
        for (int i = 0; i < 50 && !expected.equals(body); i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18391" + path).openConnection();
            try {
                body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = e.getMessage();
            }
            Thread.sleep(expected.equals(body) ? 0 : 100);
        }
        return body;
    }

    @Test
    void versionRuleSetPatchesBacksUpAndReloads(CapturedOutput output) throws Exception {
        assertTrue(post("executeNginxRule.json", Map.of("code", "250301")).isSuccess());

        String conf = Files.readString(CONF.toPath());
        assertTrue(conf.contains("location /sapi/framework/health {"));
        assertFalse(conf.contains("/actuator/health"));
        assertEquals(1, backups().length);
        assertEquals("health", get("/sapi/framework/health", "health"));

        assertTrue(post("executeNginxRule.json", Map.of("code", "250301")).isSuccess());
        assertTrue(output.getOut().contains("Nginx 规则集无需修改"));
        assertEquals(1, backups().length);
    }

    @Test
    void userLocationIsInsertedAfterBuild() throws Exception {
        String help = "location /help/ { try_files $uri /help/index.html; }";
        assertTrue(post("syncNginxLocation.json", Map.of("code", "help", "locationBlocksConfig", help)).isSuccess());

        String conf = Files.readString(CONF.toPath());
        assertTrue(conf.indexOf("location /help {") > conf.indexOf("location /build {"));
        assertTrue(conf.indexOf("location /help {") < conf.indexOf("location /actuator/health {"));

        JsonResponse proxy = post("syncNginxLocation.json", Map.of("code", "x", "locationBlocksConfig", "location /x { proxy_pass http://a; }"));
        assertFalse(proxy.isSuccess());
    }

    @Test
    void templateValuesComeFromTheServerOrNothingIsWritten() throws Exception {
        String before = Files.readString(CONF.toPath());
        JsonResponse unresolved = post("executeNginxRule.json", Map.of("code", "250320"));
        assertFalse(unresolved.isSuccess());
        assertTrue(String.valueOf(unresolved.getData()).contains("visitstaticAlias"));
        assertEquals(before, Files.readString(CONF.toPath()));
        assertEquals(0, backups().length);

        Files.writeString(CONF.toPath(), before.replace("    location /actuator/health {",
                "    location /api/file/visitstatic/ {\n        alias /tmp/;\n    }\n    location /actuator/health {"));
        assertTrue(post("executeNginxRule.json", Map.of("code", "250320")).isSuccess());
        String conf = Files.readString(CONF.toPath());
        assertTrue(conf.contains("location /visitstatic/ {\n        alias /tmp/;\n    }"), conf);
        assertTrue(conf.indexOf("location /visitstatic/ {") > conf.indexOf("location /build {"));
    }

    @Test
    void ruleResourceOrBuiltInFallback() throws Exception {
        assertTrue(post("executeNginxRule.json", Map.of("resourcePath", "/hotswap/a_rule.json")).isSuccess());
        assertEquals("built", get("/build", "built"));

        assertTrue(post("executeNginxRule.json", Map.of("code", "250301", "resourcePath", "hotswap/a_missing.json")).isSuccess());
        assertTrue(Files.readString(CONF.toPath()).contains("/sapi/framework/health"));

        JsonResponse missing = post("executeNginxRule.json", Map.of("resourcePath", "hotswap/a_missing.json"));
        assertTrue(String.valueOf(missing.getData()).contains("未找到规则资源"));
    }
}
