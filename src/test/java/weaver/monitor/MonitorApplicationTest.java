package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.DigestUtils;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorApplicationTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 启动在空根目录上建平台库并写入初始数据，把本机登记为主节点，页面操作经 UI 规则应答
     */
    @Test
    void startCreatesPlatformDbRecordsMasterAndAnswersRoutes() {
        assertTrue(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db/monitordb.mv.db").isFile());
        assertEquals(228, jdbcTemplate.queryForObject("select max(id) from monitor_menu", Integer.class));
        assertEquals(10, jdbcTemplate.queryForObject("select count(*) from system_area", Integer.class));
        Map<String, Object> user = jdbcTemplate.queryForMap("select nick_name,password from monitor_user where id=1");
        assertEquals("ops", user.get("nick_name"));
        assertEquals(DigestUtils.md5DigestAsHex("secret".getBytes()), user.get("password"));
        assertEquals("true", SystemSetting.getProperty("CMD_CONSOLE_ENABLE"));
        assertEquals("1", SystemSetting.getProperty("clearDirtyNginxDirWin"));
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        assertNotNull(master);

        JsonResponse machines = rest.postForObject("/getMachineIPTags.json", Map.of(), JsonResponse.class);
        assertTrue(machines.isSuccess());
        assertEquals(master.getIp(), ((Map<?, ?>) machines.getData()).get(master.getId()));
        JsonResponse unknown = rest.postForObject("/noSuchOperation.json", Map.of(), JsonResponse.class);
        assertFalse(unknown.isSuccess());
        assertEquals(-2, unknown.getCode());
    }
}
