package weaver.monitor.rule.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerInfoManagerTest {
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    TestRestTemplate rest;


    private static ServerMachine installRecord(String id, String name, int deleted) {
        ServerMachine serverMachine = new ServerMachine();
        serverMachine.setId(id);
        serverMachine.setServerName(name);
        serverMachine.setServerType("E10_MICRO");
        serverMachine.setMachineId(MachineInfoManager.getInstance().getLocalMachine().getId());
        serverMachine.setServerPort("80");
        serverMachine.setInstallPath("/tmp/" + name);
        serverMachine.setStatus(4);
        serverMachine.setEnable(1);
        serverMachine.setDeleted(deleted);
        return serverMachine;
    }

    /**
     * 安装记录登记为服务：已安装、启用、未删除时启用；删除后查不到，停用的记录进入历史
     */
    @Test
    void installRecordsBecomeServers() {
        ServerInfoManager manager = ServerInfoManager.getInstance(ActionType.OTHER);
        manager.putInstallServerInfo(installRecord("g_reg1", "g-reg-svc", 0));
        List<ServerInfo> found = manager.getServerInfosByServerName("g-reg-svc");
        assertEquals(1, found.size());
        assertEquals("1", found.get(0).getEnable());
        assertEquals("/tmp/g-reg-svc/bin/startup.sh", found.get(0).getStartServerSh());
        assertEquals(1, found.get(0).getIsMasterNode());

        manager.putInstallServerInfo(installRecord("g_reg1", "g-reg-svc", 1));
        assertTrue(manager.getServerInfosByServerName("g-reg-svc").isEmpty());

        manager.putInstallServerInfo(installRecord("g_reg1", "g-reg-svc", 0));
        manager.delServerInContainerEnvByName("g-reg-svc");
        assertTrue(manager.getServerInfosByServerName("g-reg-svc").isEmpty());
        assertEquals(1, manager.getHistoryServerByNameAndDel("g-reg-svc", new Date(System.currentTimeMillis() - 60000), new Date()).size());
        manager.deleteServer("g_reg1");
    }

    /**
     * 健康检测：网关先访问根路径（nginx 应答 200）为运行中，端口不通为宕机；运行中的服务有 5 分钟内的告警时为告警
     */
    @Test
    void healthAndState() {
        ServerInfoManager manager = ServerInfoManager.getInstance(ActionType.OTHER);
        manager.putInstallServerInfo(installRecord("g_acc1", "g-web-gateway", 0));
        ServerInfo serverInfo = manager.getServerInfosByID("g_acc1").get(0);
        MachineInfo machineInfo = serverInfo.getMachineInfo();
        serverInfo.setServerUrl("http://127.0.0.1:80");
        assertEquals(6, manager.updateAccessStatusById(serverInfo).getServerstatus());
        assertEquals("running", manager.getServerState(serverInfo).getStatus());

        String warnOption = jdbcTemplate.queryForObject("select id from warn_center_option limit 1", String.class);
        jdbcTemplate.update("insert into warning_message(id, ip, title, msg_type, server_id, time, in_white_list) values('g_w1', ?, 'g服务告警', ?, 'g_acc1', ?, 0)",
                machineInfo.getIp(), warnOption, new Timestamp(System.currentTimeMillis() - 60000));
        try {
            Map<?, ?> state = (Map<?, ?>) rest.postForObject("/getServerState.json", Map.of("serverInfo", Map.of("id", "g_acc1", "serverstatus", 6,
                    "machineInfo", Map.of("id", machineInfo.getId(), "ip", machineInfo.getIp()))), JsonResponse.class).getData();
            assertEquals("warning", state.get("status"));
            List<?> messages = (List<?>) state.get("messages");
            assertEquals(1, messages.size());
            assertTrue(String.valueOf(((Map<?, ?>) messages.get(0)).get("message")).endsWith("g服务告警"));
        } finally {
            jdbcTemplate.update("delete from warning_message where id = 'g_w1'");
        }

        serverInfo.setServerUrl("http://127.0.0.1:1");
        assertEquals(5, manager.updateAccessStatusById(serverInfo).getServerstatus());
        assertEquals("down", manager.getServerState(serverInfo).getStatus());
        manager.deleteServer("g_acc1");
    }
}
