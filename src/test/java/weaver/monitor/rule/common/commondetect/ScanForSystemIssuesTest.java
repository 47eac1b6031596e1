package weaver.monitor.rule.common.commondetect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScanForSystemIssuesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private List<Map<String, Object>> post(String operation) {
        JsonResponse res = rest.postForObject("/" + operation, Map.of(), JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return (List<Map<String, Object>>) res.getData();
    }

    /**
     * 主节点上有打印服务而没有装 LibreOffice；unzip、tar 已装
     */
    @Test
    void softwareOnMachines() {
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        jdbcTemplate.update("delete from server_info where id='f_prints'");
        jdbcTemplate.update("insert into server_info(id,machine_id,server_name,install_path,enable) values('f_prints',?,'weaver-prints-service',?,'1')",
                MachineInfoManager.getInstance().getLocalMachine().getId(), RuntimeUtil.E_MONITOR_ROOT_PATH);
        try {
            List<Map<String, Object>> office = post("libreofficeDet.json");
            assertTrue(office.stream().anyMatch(i -> "未检测到libreoffice安装".equals(i.get("msg")) && masterIp.equals(i.get("ip"))
                    && "weaver-prints-service".equals(i.get("serverName"))), office.toString());
        } finally {
            jdbcTemplate.update("delete from server_info where id='f_prints'");
        }
        assertTrue(post("unzipDet.json").stream().noneMatch(i -> masterIp.equals(i.get("ip"))));
        assertTrue(post("tarDet.json").stream().noneMatch(i -> masterIp.equals(i.get("ip"))));
    }

    /**
     * 主节点 /etc/default/locale 为 LANG=C：改写为已安装的 UTF-8 字符集，之后没有问题
     */
    @Test
    void localeFileRewrittenToUtf8() throws Exception {
        Path locale = Paths.get("/etc/default/locale");
        byte[] before = Files.readAllBytes(locale);
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        try {
            Files.write(locale, "LANG=C\n".getBytes(StandardCharsets.UTF_8));
            JsonResponse res = rest.postForObject("/detectServerEncoding.json", Map.of(), JsonResponse.class);
            assertTrue(res.isSuccess(), String.valueOf(res.getData()));
            List<?> issues = (List<?>) res.getData();
            assertTrue(issues.stream().noneMatch(i -> String.valueOf(i).startsWith(masterIp + " ")), issues.toString());
            String now = new String(Files.readAllBytes(locale), StandardCharsets.UTF_8);
            assertTrue(now.contains("LANG=\"en_US.") || now.contains("LANG=en_US."), now);
        } finally {
            Files.write(locale, before);
        }
    }
}
