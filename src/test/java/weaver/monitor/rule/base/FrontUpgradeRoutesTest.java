package weaver.monitor.rule.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FrontUpgradeRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void frontUpgradeStampsHtmlAndKeepsVersions() throws Exception {
        File workDir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "a_front/build");
        FileUtil.del(workDir);
        File html = new File(workDir, "ui/index.html");
        FileUtil.writeUtf8String("<script src=\"js/app.js\"></script><link href=\"css/a.css?v=1\"><script src=\"https://cdn.example/x.js\"></script>", html);

        JsonResponse ok = rest.postForObject("/frontUpgrade.json", Map.of("workDir", workDir.getPath(), "moduleKey", "ui"), JsonResponse.class);

        assertTrue(ok.isSuccess());
        String stamped = Files.readString(html.toPath());
        assertTrue(stamped.matches(".*js/app\\.js\\?v=\\d{14}\".*css/a\\.css\\?v=\\d{14}\".*https://cdn\\.example/x\\.js\".*"), stamped);
        assertTrue(JSON.parseObject(FileUtil.readUtf8String(new File(workDir, "moduleversion.json"))).getString("ui").matches("\\d{14}"));
        File[] history = new File(workDir, ".frontversion/ui").listFiles();
        assertEquals(1, history.length);
        assertEquals(stamped, FileUtil.readUtf8String(new File(history[0], "index.html")));

        JsonResponse missing = rest.postForObject("/frontUpgrade.json", Map.of("workDir", workDir.getPath(), "moduleKey", "nope"), JsonResponse.class);
        assertFalse(missing.isSuccess());
        assertTrue(String.valueOf(missing.getData()).endsWith("对应文件不存在"));
    }

    @Test
    void frontUpgradeOfAnotherMachineRunsOnItsAgent() throws Exception {
        RobotAgentFixture.start(jdbcTemplate);
        File workDir = new File(RobotAgentFixture.root(), "a_front/build");
        FileUtil.del(workDir);
        File html = new File(workDir, "ui/index.html");
        FileUtil.writeUtf8String("<script src=\"js/app.js\"></script>", html);

        JsonResponse ok = rest.postForObject("/frontUpgrade.json",
                Map.of("workDir", workDir.getPath(), "moduleKey", "ui", "machineId", RobotAgentFixture.MACHINE_ID), JsonResponse.class);

        assertTrue(ok.isSuccess());
        assertTrue(Files.readString(html.toPath()).matches(".*js/app\\.js\\?v=\\d{14}\".*"));
        assertEquals(1, new File(workDir, ".frontversion/ui").listFiles().length);
    }
}
