package weaver.monitor.rule.common.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;

/**
 * IM on the master: sub-services listed in bin/include.sh, each a Java listener started from its directory on the
 * ports its start.sh names; the LevelDB master/slave layout between the master and the agent's machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ImRoutesTest {
    private static final String MASTER = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    private void insertServer(String id, String name, String machineId, String dir, String port) {
        jdbcTemplate.update("delete from server_info where id=?", id);
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,show_name,server_type,server_port,install_path,root_dir,server_dir,ENABLE,server_status)"
                + " values (?,?,?,?,'E10_MICRO',?,?,?,?,'1',1)", id, machineId, name, name, port, dir, dir, dir);
    }

    private Process listener(File imDir, String sub, int tcp, int http) throws Exception {
        File dir = new File(imDir, sub);
        FileUtils.writeStringToFile(new File(dir, "start.sh"), "#!/bin/sh\njava EListen.java -p " + tcp + " -hp " + http + "\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "EListen.java"), "public class EListen { public static void main(String[] a) throws Exception {\n"
                + "  for (String p : new String[]{a[1], a[3]}) { java.net.ServerSocket s = new java.net.ServerSocket(Integer.parseInt(p));\n"
                + "    new Thread(() -> { while (true) { try { s.accept().close(); } catch (Exception e) { return; } } }).start(); } } }\n", StandardCharsets.UTF_8);
        return new ProcessBuilder("java", new File(dir, "EListen.java").getPath(), "-p", String.valueOf(tcp), "-hp", String.valueOf(http)).directory(dir).start();
    }

    /**
     * With every sub-service's process and ports up IM is 6; a sub-service whose process is gone makes it 5 (that
     * one "进程不存在"); with none left it is 1
     */
    @Test
    void imSubServices() throws Exception {
        File imDir = new File(RuntimeUtil.getMonitorPath(), "e_im").getAbsoluteFile();
        FileUtils.writeStringToFile(new File(imDir, "bin/include.sh"), "server_list=(e-im-a e-im-b)\n", StandardCharsets.UTF_8);
        insertServer("e_im", "weaver-im", MASTER, imDir.getPath(), "19090");
        List<Process> processes = new ArrayList<>();
        try {
            processes.add(listener(imDir, "e-im-a", 19090, 18080));
            Process b = listener(imDir, "e-im-b", 19091, 18081);
            processes.add(b);
            Thread.sleep(4000);
            assertEquals(6, ((Map<?, ?>) post("getStatus.json", Map.of("id", "e_im"))).get("serverstatus"));

            b.destroy();
            b.waitFor();
            Map<?, ?> down = (Map<?, ?>) post("getStatus.json", Map.of("id", "e_im"));
            assertEquals(5, down.get("serverstatus"));
            List<?> subStatus = (List<?>) down.get("imIncludeServerStatus");
            assertTrue(subStatus.stream().anyMatch(m -> "e-im-b".equals(((Map<?, ?>) m).get("serverName")) && "进程不存在".equals(((Map<?, ?>) m).get("msg"))),
                    String.valueOf(subStatus));

            processes.get(0).destroy();
            processes.get(0).waitFor();
            assertEquals(1, ((Map<?, ?>) post("getStatus.json", Map.of("id", "e_im"))).get("serverstatus"));
        } finally {
            processes.forEach(Process::destroy);
            jdbcTemplate.update("delete from server_info where id='e_im'");
        }
    }

    /**
     * The LevelDB layout file is taken into the node table; the master and the slave machine see their nodes
     */
    @Test
    void levelDbLayout() throws Exception {
        RobotAgentFixture.start(jdbcTemplate);
        String masterIp = MachineInfoManager.getInstance().getLocalMachine().getIp();
        File dir = new File(RuntimeUtil.getMonitorPath(), "e_leveldb").getAbsoluteFile();
        // install records (they also write the services' rows through the server_machine trigger); no other leveldb on these machines
        jdbcTemplate.update("delete from server_info where server_name='weaver-im-leveldb' and machine_id in (?,?)", MASTER, RobotAgentFixture.MACHINE_ID);
        jdbcTemplate.update("delete from server_machine where server_name='weaver-im-leveldb' and machine_id in (?,?)", MASTER, RobotAgentFixture.MACHINE_ID);

        for (String[] row : new String[][]{{"e_ldb_m", MASTER, dir.getPath(), "17001"}, {"e_ldb_s", RobotAgentFixture.MACHINE_ID, "/opt/e_leveldb", "17003"}}) {
            jdbcTemplate.update("delete from server_machine where id=?", row[0]);
            jdbcTemplate.update("insert into server_machine (id,server_type,server_name,machine_id,status,task_id,deleted,enable,install_path,server_port)"
                    + " values (?,'E10_MICRO','weaver-im-leveldb',?,4,'e_im_task',0,1,?,?)", row[0], row[1], row[2], row[3]);
        }
        String layout = "nodeInfos:\n  - machine: " + masterIp + "\n    slave_ip: " + RobotAgentFixture.IP + "\n    order: 1\n    path: " + dir
                + "\n    slave_path: /opt/e_leveldb\n    nodes:\n      group:\n        - id: 1\n          master_port: 17001\n          master_sport: 17002\n          slave_port: 17003\n";
        File conf = new File(RuntimeUtil.getMonitorConf(), "weaver-im-leveldb-nodeInfo.yml");
        FileUtils.writeStringToFile(conf, layout, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "webapps/ROOT/WEB-INF/classes/weaver/config/config-center/weaver-im-leveldb-nodeInfo.yml"), layout, StandardCharsets.UTF_8);
        try {
            assertNull(post("compareWeaverImLeveldbConfig.json", Map.of("id", "e_ldb_m")));
            List<?> master = (List<?>) post("getLeveldbServersByServerId.json", Map.of("serverId", "e_ldb_m"));
            assertEquals(1, master.size());
            assertEquals("master", ((Map<?, ?>) master.get(0)).get("identity"));
            assertEquals(17001, ((Map<?, ?>) master.get(0)).get("masterPort"));
            List<?> slave = (List<?>) post("getLeveldbServersByServerId.json", Map.of("serverId", "e_ldb_s"));
            assertEquals("slave", ((Map<?, ?>) slave.get(0)).get("identity"));
            assertEquals(masterIp, ((Map<?, ?>) slave.get(0)).get("slaveConnMasterIp"));
        } finally {
            conf.delete();
            jdbcTemplate.update("update weaver_im_leveldb_node_info set enable=0 where server_id='e_ldb_m'");
            jdbcTemplate.update("delete from server_info where id in ('e_ldb_m','e_ldb_s')");
            jdbcTemplate.update("delete from server_machine where id in ('e_ldb_m','e_ldb_s')");
        }
    }
}
