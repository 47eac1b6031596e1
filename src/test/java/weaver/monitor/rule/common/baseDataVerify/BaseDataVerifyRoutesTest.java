package weaver.monitor.rule.common.baseDataVerify;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BaseDataVerifyRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 主节点上：记录的服务目录为空 → 服务路径异常；安装目录下有未记录的服务 → 未记录的服务
     */
    @Test
    void verifiesServerRecordsAgainstInstallDirs() throws Exception {
        File e10 = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "f_e10");
        FileUtils.deleteDirectory(e10);
        File a = new File(e10, "a");
        new File(a, "bin").mkdirs();
        Files.write(new File(a, "bin/catalina.sh").toPath(), new byte[]{1});
        File b = new File(e10, "b");
        b.mkdirs();
        File x = new File(e10, "x");
        new File(x, "bin").mkdirs();
        Files.write(new File(x, "bin/catalina.sh").toPath(), new byte[]{1});
        new File(x, "webapps/ROOT").mkdirs();
        Files.write(new File(x, "webapps/ROOT/index.html").toPath(), new byte[]{1});
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        for (File dir : new File[]{a, b}) {
            jdbcTemplate.update("insert into server_info(id,machine_id,server_name,server_type,root_dir,server_dir,enable) values(?,?,?,'E10_MICRO',?,?,'1')",
                    "f_v_" + dir.getName(), master.getId(), "f-" + dir.getName() + "-service", a.getAbsolutePath(), dir.getAbsolutePath());
        }
        // 别的测试登记的机器和服务暂时停用，只校验这里的
        List<String> others = jdbcTemplate.queryForList("select id from machine_info where enable='1' and id<>?", String.class, master.getId());
        others.forEach(id -> jdbcTemplate.update("update machine_info set enable='0' where id=?", id));
        List<String> otherServers = jdbcTemplate.queryForList("select id from server_info where enable='1' and id not like 'f_v_%'", String.class);
        otherServers.forEach(id -> jdbcTemplate.update("update server_info set enable='0' where id=?", id));
        List<?> results;
        try {
            JsonResponse res = rest.postForObject("/verifyAllImpl.json", Map.of(), JsonResponse.class);
            assertTrue(res.isSuccess(), String.valueOf(res.getData()));
            results = (List<?>) res.getData();
        } finally {
            jdbcTemplate.update("delete from server_info where id like 'f_v_%'");
            others.forEach(id -> jdbcTemplate.update("update machine_info set enable='1' where id=?", id));
            otherServers.forEach(id -> jdbcTemplate.update("update server_info set enable='1' where id=?", id));
        }
        assertTrue(results.stream().map(r -> (Map<?, ?>) r).anyMatch(r -> "服务路径（server_dir）异常".equals(r.get("verifyMessage"))
                && String.valueOf(r.get("data")).endsWith(b.getAbsolutePath())), results.toString());
        assertTrue(results.stream().map(r -> (Map<?, ?>) r).anyMatch(r -> String.valueOf(r.get("verifyMessage")).startsWith("安装路径下存在未记录")
                && (master.getIp() + ":" + x.getAbsolutePath()).equals(r.get("data"))), results.toString());
        assertTrue(results.stream().map(r -> (Map<?, ?>) r).noneMatch(r -> String.valueOf(r.get("data")).endsWith(a.getAbsolutePath())), results.toString());
    }
}
