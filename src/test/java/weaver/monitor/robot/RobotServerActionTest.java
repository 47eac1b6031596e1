package weaver.monitor.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import cn.hutool.core.io.FileUtil;
import stub.robot.RobotAgent;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * A second machine 127.0.0.3 whose agent (the agent stand-in, code a_robot_code) runs in this JVM.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RobotServerActionTest {
    static final String IP = "127.0.0.3";
    static final int PORT = 17081;
    static final String CODE = "a_robot_code";
    static final String MACHINE = "a_robot_machine";
    static final File ROOT = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "a_robot");

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void agentMachine() throws Exception {
        RobotAgent.start(IP, PORT, CODE, ROOT.getPath());
        jdbcTemplate.update("delete from machine_info where id=?", MACHINE);
        jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,monitor_dir,sort_order,enable) values (?,'a_robot','Linux',?,?,91,'1')",
                MACHINE, IP, ROOT.getPath());
        jdbcTemplate.update("delete from monitoragent where ID='a_robot_agent'");
        jdbcTemplate.update("insert into monitoragent (ID,ip,port,code,monitorstatus,agenttype,alias,machine_id) values ('a_robot_agent',?,?,?,1,'e10','a_robot',?)",
                IP, String.valueOf(PORT), CODE, MACHINE);
    }

    @AfterEach
    void removeServices() {
        jdbcTemplate.update("delete from server_info where id like 'a_robot_%'");
        jdbcTemplate.update("delete from server_machine where id like 'a_robot_%'");
        jdbcTemplate.update("delete from monitoragent where ID='a_robot_agent'");
        jdbcTemplate.update("delete from machine_info where id=?", MACHINE);
    }

    static ServerInfo service(String id, String port) {
        ServerInfo serverInfo = new ServerInfo();
        serverInfo.setId(id);
        serverInfo.setServerName("a-robot-http");
        serverInfo.setServertype("E10_MICRO");
        serverInfo.setServerport(port);
        serverInfo.setServerDir(new File(ROOT, "app/" + id).getPath());
        serverInfo.setMachineInfo(MachineInfo.builder().id(MACHINE).ip(IP).build());
        return serverInfo;
    }

    @Test
    void statusOfRegisteredServicesOfEachAgentIsStored() {
        ServerInfo registered = service("a_robot_srv1", "17082");
        assertTrue(RobotServerAction.getInstance().modifyRobotServerId(registered));
        assertTrue(RobotServerAction.getInstance().modifyRobotServerId(service("a_robot_srv2", "17083")));
        jdbcTemplate.update("insert into server_machine (id,server_type,server_name,machine_id,server_port,install_path,status,enable,deleted)"
                + " values ('a_robot_srv1','E10_MICRO','a-robot-http',?,'17082',?,4,1,0)", MACHINE, registered.getServerDir());

        JsonResponse ok = rest.postForObject("/getServerlistSync.json", Map.of(), JsonResponse.class);

        assertTrue(ok.isSuccess());
        List<ServerInfo> stored = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByMachineId(MACHINE);
        assertEquals(List.of("a_robot_srv1"), stored.stream().map(ServerInfo::getId).collect(Collectors.toList()));
        // no process holds its directory on the agent's machine
        assertEquals(1, stored.get(0).getServerstatus());
    }

    @Test
    void serviceIsStartedCheckedAndStoppedThroughItsAgent() throws Exception {
        ServerInfo http = service("a_robot_srv3", "17084");
        File bin = new File(http.getServerDir(), "bin");
        FileUtil.writeUtf8String("nohup python3 -m http.server 17084 --bind " + IP + " --directory " + http.getServerDir()
                + " >/dev/null 2>&1 &\necho $! > ../pid\n", new File(bin, "startup.sh"));
        FileUtil.writeUtf8String("kill $(cat ../pid)\n", new File(bin, "shutdown.sh"));
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_port,server_dir,enable) values (?,?,?,?,?,'1')",
                http.getId(), MACHINE, http.getServerName(), http.getServerport(), http.getServerDir());
        RobotServerAction action = RobotServerAction.getInstance();

        assertTrue(action.startServer(http));
        // 5 while the process has not yet opened its port
        int state = 0;
        for (int i = 0; i < 50 && state != 6; i++, Thread.sleep(100)) {
            state = action.getServerRunningState(http).getServerstatus();
        }
        assertEquals(6, state);
        assertTrue(action.getAccess(http));

        assertTrue(action.stopServer(http));
        assertEquals(1, http.getServerstatus());
        assertEquals("进程不存在", action.getAccessException(http).get("msg"));
        assertEquals(1, ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(http.getId()).get(0).getServerstatus());
    }

    @Test
    void wrongAgentKeyMarksServiceUnmonitored() {
        jdbcTemplate.update("update monitoragent set code='a_wrong' where ID='a_robot_agent'");
        ServerInfo http = service("a_robot_srv4", "17085");

        ServerInfo checked = RobotServerAction.getInstance().getStatus(http);

        assertEquals(0, checked.getMonitorstatus());
        assertEquals(1, checked.getServerstatus());
        assertFalse(RobotServerAction.getInstance().getAccess(http));
    }

    @Test
    void syncDoesNotAskTheMastersOwnAgent() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer master = HttpServer.create(new InetSocketAddress(0), 0);
        master.createContext("/", x -> {
            asked.add(x.getRequestURI().getPath());
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        master.start();
        String port = jdbcTemplate.queryForObject("select port from monitoragent where ID='1'", String.class);
        assertEquals(1, jdbcTemplate.update("update monitoragent set port=? where ID='1'", String.valueOf(master.getAddress().getPort())));
        try {
            assertTrue(rest.postForObject("/getServerlistSync.json", Map.of(), JsonResponse.class).isSuccess());
            assertEquals(List.of(), asked);
        } finally {
            jdbcTemplate.update("update monitoragent set port=? where ID='1'", port);
            master.stop(0);
        }
    }
}
