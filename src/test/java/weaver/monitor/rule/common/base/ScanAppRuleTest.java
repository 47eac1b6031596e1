package weaver.monitor.rule.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.entity.ServerMachine;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScanAppRuleTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * 启动时装入扫描规则：没有主节点版本记录时按 conf/version 下的文件登记
     */
    @Test
    void startRecordsMasterVersion() {
        Map<String, Object> row = jdbcTemplate.queryForMap("select version, memo from monitor_version_logs where monitor_type='MASTER_ROBOT'");
        assertEquals("1.0.3", row.get("version"));
        assertEquals("g 版本说明", row.get("memo"));
    }

    /**
     * 本机启动的 java 服务：安装记录的路径不符时记为未安装，相符时登记为运行中；开启追踪后可按 pid 诊断
     */
    @Test
    void scanDiscoversLocalJavaService() throws Exception {
        File dir = new File(RuntimeUtil.getMonitorPath(), "g_scan/g-demo-service").getCanonicalFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FileUtils.writeStringToFile(new File(dir, "config/application.properties"),
                "server.port=" + port + "\nspring.application.name=g-demo-service\nspring.datasource.url=jdbc:mysql://127.0.0.1:3306/g_demo\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "GDemo.java"), "public class GDemo { public static void main(String[] a) throws Exception {"
                + " var s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(Integer.getInteger(\"server.port\")), 0);"
                + " s.createContext(\"/\", x -> { x.sendResponseHeaders(200, -1); x.close(); }); s.start(); } }", StandardCharsets.UTF_8);
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dserver.port=" + port, "GDemo.java")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
        String insert = "insert into server_machine(id, server_type, server_name, machine_id, status, deleted, server_port, install_path, enable)"
                + " values(?, 'E10_MICRO', ?, ?, 4, 0, ?, ?, 1)";
        jdbcTemplate.update("delete from server_machine where id in ('g_sm0', 'g_sm1')");
        jdbcTemplate.update("delete from server_info where id in ('g_sm0', 'g_sm1')");
        // 其他测试留下的没有服务目录的记录会使扫描周期中断（scanAfterOperation 按目录筛选），测试期间停用
        List<String> noDir = jdbcTemplate.queryForList("select id from server_info where enable = '1' and server_dir is null", String.class);
        noDir.forEach(id -> jdbcTemplate.update("update server_info set enable = '0' where id = ?", id));
        try {
            waitForPort(port);
            jdbcTemplate.update(insert, "g_sm0", "g-other", machineId, String.valueOf(port), dir.getPath() + "_other");
            new ScanAppRule().process();
            String noInstall = FileUtils.readFileToString(ServerInfoManager.noInstallServerFile, StandardCharsets.UTF_8);
            assertTrue(noInstall.contains("." + port + ".g-demo-service"), noInstall);

            jdbcTemplate.update("delete from server_machine where id = 'g_sm0'");
            jdbcTemplate.update(insert, "g_sm1", "g-demo-service", machineId, String.valueOf(port), dir.getPath());
            SystemSetting.setProperty("scan.trace.enabled", "true");
            new ScanAppRule().process();
            Map<String, Object> row = jdbcTemplate.queryForMap("select server_name, server_port, server_dir, enable, server_status, pid from server_info where id = 'g_sm1'");
            assertEquals("g-demo-service", row.get("server_name"));
            assertEquals(String.valueOf(port), row.get("server_port"));
            assertEquals(dir.getPath(), row.get("server_dir"));
            assertEquals("1", row.get("enable"));
            assertEquals(6, ((Number) row.get("server_status")).intValue());
            assertEquals(String.valueOf(demo.pid()), String.valueOf(row.get("pid")));

            JsonResponse diagnosis = rest.postForObject("/diagnoseByPid.json", Map.of("pid", demo.pid()), JsonResponse.class);
            assertTrue(String.valueOf(diagnosis.getData()).contains("DISCOVERED"), String.valueOf(diagnosis.getData()));
            String scanLog = FileUtils.readFileToString(new File(RuntimeUtil.getMonitorPath(), "log/scanApp.log"), StandardCharsets.UTF_8);
            assertTrue(scanLog.contains("诊断报告"));
        } finally {
            noDir.forEach(id -> jdbcTemplate.update("update server_info set enable = '1' where id = ?", id));
            SystemSetting.setProperty("scan.trace.enabled", "false");
            demo.destroy();
            jdbcTemplate.update("delete from server_machine where id in ('g_sm0', 'g_sm1')");
            jdbcTemplate.update("delete from server_info where id in ('g_sm0', 'g_sm1')");
        }
    }

    /**
     * 容器部署：按 kubectl 列出的 pod 建立机器和服务记录，pod 减少后停用多出的记录
     */
    @Test
    void containerDiscoveryFollowsPods() throws Exception {
        File deployment = new File("target/kubectl-stub/deployment/g-ctr-svc");
        FileUtils.writeStringToFile(deployment, "replicas=2\n", StandardCharsets.UTF_8);
        ServerMachine serverMachine = new ServerMachine();
        serverMachine.setServerName("g-ctr-svc");
        serverMachine.setServerType("E10_MICRO");
        try {
            ScanAppRule.scanInContainerEnvForServer(serverMachine);
            List<ServerInfo> servers = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("g-ctr-svc");
            assertEquals(2, servers.size());
            assertTrue(servers.stream().allMatch(s -> s.getMachineInfo().getMachineName().startsWith("g-ctr-svc")
                    && Integer.valueOf(1).equals(s.getIsContainerDeploy())));

            FileUtils.writeStringToFile(deployment, "replicas=1\n", StandardCharsets.UTF_8);
            ScanAppRule.scanInContainerEnvForServer(serverMachine);
            List<String> left = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByServerName("g-ctr-svc").stream()
                    .map(s -> s.getMachineInfo().getMachineName()).collect(Collectors.toList());
            assertEquals(1, left.size());
            assertTrue(Files.exists(new File("target/kubectl-stub/pods", left.get(0)).toPath()));
        } finally {
            FileUtils.deleteQuietly(deployment);
            jdbcTemplate.update("delete from server_info where server_name = 'g-ctr-svc'");
            jdbcTemplate.update("delete from monitoragent where machine_id in (select id from machine_info where machine_name like 'g-ctr-svc%')");
            jdbcTemplate.update("delete from machine_info where machine_name like 'g-ctr-svc%'");
        }
    }

    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
    }
}
