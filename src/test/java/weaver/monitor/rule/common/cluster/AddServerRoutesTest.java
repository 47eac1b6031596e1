package weaver.monitor.rule.common.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.util.LinkedMultiValueMap;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.rule.common.util.XcShellUtils;

/**
 * Adding machines (the machine 198.51.100.2 of .ci/services: an sshd in a network namespace, account monitor / monitor),
 * the Windows agent package, and upgrading: the package message and the agent's catalina.sh options.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AddServerRoutesTest {
    private static final String PEER = "198.51.100.2";
    private static final File PEER_DIR = new File("/home/monitor/weaver");
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Map<?, ?> post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return (Map<?, ?>) res.getData();
    }

    private void upload(String fileName, String rows) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(("serverName,ip,port,account,password,os,path,jdkHome\n" + rows).getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        assertEquals("上传成功", rest.postForObject("/uploadBatchServer.json", form, JsonResponse.class).getData());
    }

    private static void zip(File file, String entry, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
            out.closeEntry();
        }
    }

    /**
     * A reachable Linux machine with a valid account passes the check; a wrong password gets the authentication
     * advice; a port out of range is refused before any connection
     */
    @Test
    void linuxMachineCheck() {
        Map<String, Object> machine = new java.util.HashMap<>(Map.of("ip", PEER, "port", 22, "account", "monitor", "pass", "monitor",
                "path", "/home/monitor/weaver", "type", "Linux", "targetPage", "e_add"));
        Map<?, ?> passed = post("CreateSingleMachineCheck.json", machine);
        assertEquals(true, passed.get("checkStatus"), String.valueOf(passed));

        machine.put("pass", "e_wrong");
        Map<?, ?> refused = post("CreateSingleMachineCheck.json", machine);
        assertEquals(false, refused.get("checkStatus"));
        assertTrue(String.valueOf(refused.get("reason")).contains("认证失败"), String.valueOf(refused.get("reason")));

        // the hosts line of a machine whose address begins with this one's stays through a check, and its password
        // (quote and space) reads back as given; a password with a line break is not written
        CreateServerService service = new CreateServerService();
        service.opServer(PEER + "0", service.buildHostsTxt(PEER + "0", "22", "monitor", "it's me"));
        post("CreateSingleMachineCheck.json", machine);
        assertEquals("it's me", XcShellUtils.getServerInfo(PEER + "0", false).get("pass"));
        assertTrue(service.opServer(PEER + "1", service.buildHostsTxt(PEER + "1", "22", "monitor", "e\nme")));

        machine.put("port", 70000);
        assertEquals("70000:端口不合法(1-65535)", post("CreateSingleMachineCheck.json", machine).get("reason"));
    }

    /**
     * The machines of an uploaded CSV are read and checked; a port out of range is refused before any connection;
     * a file that cannot be read is refused with a message
     */
    @Test
    void linuxMachinesFromCsv() {
        upload("e_servers.csv", "e_csv," + PEER + ",70000,monitor,monitor,Linux,/home/monitor/weaver,\n");
        Map<?, ?> report = post("rc_batchReportServer.json", Map.of("fileName", "e_servers.csv", "targetPage", "e_csv"));
        assertEquals("70000:端口不合法(1-65535),请检查导入数据", report.get("data"));
        Map<?, ?> missing = post("rc_batchReportServer.json", Map.of("fileName", "e_missing.csv", "targetPage", "e_csv"));
        assertEquals("上传的表格内容有误，无法读取到服务器内容，请检查！", missing.get("data"));
    }

    /**
     * A machine with no agent yet (no record, no install directory on the peer, whose filesystem is this machine's); the
     * agent package's bin/startup.sh writes the addresses of the machine it runs on into e-monitor-robot/started
     */
    private File newPeer() throws Exception {
        jdbcTemplate.update("delete from machine_info where ip=?", PEER);
        FileUtils.deleteDirectory(PEER_DIR);
        zip(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "e-monitor-robot/e-monitor-robot.zip"), "bin/startup.sh",
                "hostname -I > \"$(dirname \"$0\")/../started\"\n".getBytes(StandardCharsets.UTF_8));
        return new File(PEER_DIR, "e-monitor-robot/started");
    }

    private void assertAgentStartedOnPeer(File started) throws Exception {
        assertEquals(PEER_DIR + "/e-monitor-robot/", jdbcTemplate.queryForObject("select monitor_dir from machine_info where ip=?", String.class, PEER));
        assertTrue(started.isFile(), "agent package not started on the peer");
        assertTrue(FileUtils.readFileToString(started, StandardCharsets.UTF_8).contains(PEER));
    }

    /**
     * From a fresh root, a CSV with a good row and a row the code cannot read (port not a number) records the good
     * machine, sends, unzips and starts the agent package on it, and writes the per-row result CSV into app/download.
     * No agent registers from the peer: the row ends when the wait for it times out (5 minutes).
     */
    @Test
    void linuxMachineAddedFromCsv() throws Exception {
        File started = newPeer();
        File download = new File(RuntimeUtil.getWebAppRootPath(), "download");
        FileUtils.deleteDirectory(download);
        upload("e_add.csv", "e_good," + PEER + ",22,monitor,monitor,Linux," + PEER_DIR + ",\ne_bad," + PEER + ",e_port,monitor,monitor,Linux," + PEER_DIR + ",\n");
        try {
            Map<?, ?> report = post("rc_batchReportServer.json", Map.of("fileName", "e_add.csv", "targetPage", "e_csv"));
            assertEquals("导入成功", report.get("data"), String.valueOf(report));
            assertAgentStartedOnPeer(started);
            String rows = FileUtils.readFileToString(new File(download, "e_add.csv"), StandardCharsets.UTF_8);
            assertTrue(rows.contains("\ne_good," + PEER + ",22,monitor,monitor,Linux,true,"), rows);
        } finally {
            jdbcTemplate.update("delete from machine_info where ip=?", PEER);
        }
    }

    /**
     * A single add of a machine with no agent yet records it and sends, unzips and starts the agent package on it
     * (no agent registers from the peer: the add answers only once the wait for it times out, 5 minutes, so the test
     * does not wait for the answer)
     */
    @Test
    void linuxMachineAdded() throws Exception {
        File started = newPeer();
        try {
            CompletableFuture.runAsync(() -> rest.postForObject("/rc_createServer.json", Map.of("serverName", "e_single", "ip", PEER, "port", 22,
                    "account", "monitor", "pass", "monitor", "type", "Linux", "path", PEER_DIR.getPath(), "targetPage", "e_add"), JsonResponse.class));
            for (int i = 0; i < 240 && !(started.isFile() && FileUtils.readFileToString(started, StandardCharsets.UTF_8).contains(PEER)); i++) {
                Thread.sleep(500);
            }
            assertAgentStartedOnPeer(started);
        } finally {
            jdbcTemplate.update("delete from machine_info where ip=?", PEER);
        }
    }

    /**
     * A Windows machine gets a download package: the agent zip with its address written in, and the manual
     */
    @Test
    void windowsPackage() throws Exception {
        File robotDir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "e-monitor-robot");
        zip(new File(robotDir, "e-monitor-robot.zip"), "app/readme.txt", "e".getBytes(StandardCharsets.UTF_8));
        FileUtils.writeStringToFile(new File(robotDir, "运维平台代理服务安装手册-windows.docx"), "manual", StandardCharsets.UTF_8);
        jdbcTemplate.update("delete from machine_info where ip=?", PEER);
        Map<?, ?> created = post("rc_createWindowsServer.json", Map.of("ip", PEER, "targetPage", "e_win"));
        assertEquals(true, created.get("success"), String.valueOf(created));
        File download = new File(RuntimeUtil.getAppDownLoadPath(), PEER + "-robot-install.zip");
        File unpacked = new File(robotDir, "e_check");
        FileUtils.deleteDirectory(unpacked);
        cn.hutool.core.util.ZipUtil.unzip(download, unpacked, java.nio.charset.Charset.forName("GBK"));
        File packageDir = new File(unpacked, PEER + "-robot-install");
        try (ZipFile agentZip = new ZipFile(new File(packageDir, "e-monitor-robot.zip"))) {
            String properties = new String(agentZip.getInputStream(agentZip.getEntry("app/conf/robot.properties")).readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(properties.contains("weaver.monitor.robot.ip=" + PEER), properties);
        }
        assertTrue(new File(packageDir, "运维平台代理服务安装手册-windows.docx").isFile());
    }

    /**
     * An uploaded upgrade package shows its message; the agent's JVM options are read and changed through the agent
     */
    @Test
    void upgrade() throws Exception {
        File inner = new File(RuntimeUtil.getMonitorPath(), "e_pkg/e-monitor-master-update-9.9.9.zip");
        zip(inner, "e-monitor/conf/version/message.json", "{\"e\":\"新版本说明\"}".getBytes(StandardCharsets.UTF_8));
        zip(new File(RuntimeUtil.getWebAppRootPath(), "updateMasterAndAgent/e-monitor-update-9.9.9.zip"), inner.getName(), FileUtils.readFileToByteArray(inner));
        Map<?, ?> message = post("getPackageMessage.json", Map.of("fileName", "e-monitor-update-9.9.9.zip"));
        assertEquals(true, message.get("display"));
        assertTrue(String.valueOf(message.get("message")).contains("新版本说明"), String.valueOf(message));

        RobotAgentFixture.start(jdbcTemplate);
        File catalina = new File(RobotAgentFixture.root(), "bin/catalina.sh");
        FileUtils.writeStringToFile(catalina, "#!/bin/sh\nJAVA_OPTS=\"-Xmx1g\"\n", StandardCharsets.UTF_8);
        List<?> options = rest.postForObject("/getMonitorConfigOptions.json", Map.of("ip", RobotAgentFixture.IP, "cookieValue", "e_c"), JsonResponse.class).getData() instanceof List<?> l ? l : null;
        assertEquals("JAVA_OPTS", ((Map<?, ?>) options.get(0)).get("configName"), String.valueOf(options));
        assertEquals("-Xmx1g", ((Map<?, ?>) options.get(0)).get("configValue"));
        JsonResponse updated = rest.postForObject("/updateMonitorConfigOptions.json", Map.of("ip", RobotAgentFixture.IP, "cookieValue", "e_c", "id", 0,
                "configName", "JAVA_OPTS", "configValue", "-Xmx2g"), JsonResponse.class);
        assertEquals(true, updated.getData());
        assertTrue(FileUtils.readFileToString(catalina, StandardCharsets.UTF_8).contains("JAVA_OPTS=\"-Xmx2g\""));
    }
}
