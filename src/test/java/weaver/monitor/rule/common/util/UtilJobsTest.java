package weaver.monitor.rule.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * Helpers the other parts call, run on the master and through the agent stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UtilJobsTest {
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    TestRestTemplate rest;

    private final File dir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_util");

    @Test
    void commandsRunLocallyAndThroughTheAgent() throws Exception {
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        CommandUtil.CommandExecutionResult result = CommandUtil.execSystemCommandWithResult("echo d_hi");
        assertTrue(result.isSuccess());
        assertEquals(List.of("d_hi"), result.getOutputLines());
        assertTrue(Files.readString(new File(ConfigPath.COMMAND_STANDARD_OUTPUT).toPath()).contains("d_hi"));
        assertFalse(CommandUtil.execSystemCommandWithResult("echo d_err; exit 3").isSuccess());
        assertEquals(List.of("d_hi"), CommandUtil.executeRemoteCommand(master.getId(), "echo d_hi"));

        RobotAgentFixture.start(jdbcTemplate);
        assertEquals(List.of("d_agent"), CommandUtil.executeRemoteCommand(RobotAgentFixture.MACHINE_ID, "echo d_agent"));
    }

    @Test
    void remoteFilesOnTheMaster() throws Exception {
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        assertTrue(RemoteFileUtil.getDiskSpace(master.getId(), "/tmp") > 0);
        assertNull(RemoteFileUtil.getDiskSpace(master.getId(), "/tmp/d_no_such_dir"));

        File zip = new File(dir, "a.zip");
        zip(zip, "x/y.txt");
        File out = new File(dir, "out");
        assertTrue(RemoteFileUtil.unzip2Path(master.getId(), zip.getPath(), out.getPath()));
        assertEquals("d", Files.readString(new File(out, "x/y.txt").toPath()));
        // an entry that leaves the target directory is refused
        zip(zip, "../d_slip.txt");
        assertFalse(RemoteFileUtil.unzip2Path(master.getId(), zip.getPath(), out.getPath()));
        assertFalse(new File(dir, "d_slip.txt").exists());

        // the 2 newest files of each backup folder stay
        File bak = new File(dir, "bak/srv");
        bak.mkdirs();
        for (int i = 0; i < 4; i++) {
            File f = new File(bak, "b" + i + ".tar");
            Files.writeString(f.toPath(), "b");
            f.setLastModified(System.currentTimeMillis() - (4 - i) * 60000L);
        }
        RemoteFileUtil.cleanUp(master.getIp(), new File(dir, "bak").getPath(), 2);
        assertEquals(List.of("b2.tar", "b3.tar"), List.of(bak.list()).stream().sorted().toList());
    }

    @Test
    void portAndHttpProbes() throws Exception {
        MachineInfo master = MachineInfoManager.getInstance().getLocalMachine();
        // only the whole port counts, not the tail of a longer listening port
        PortUtil.netstatTulnCacheRobot.remove();
        try (ServerSocket listener = new ServerSocket(18089)) {
            assertTrue(PortUtil.checkPortByNetStat("18089", master));
            assertFalse(PortUtil.checkPortByNetStat("8089", master));
        }
        assertTrue(PortUtil.checkPortByNetStat("80", master));
        assertTrue(RemoteHttpUtils.remoteGetHttp("http://127.0.0.1/", master).contains("nginx"));
        RobotAgentFixture.start(jdbcTemplate);
        MachineInfo agent = MachineInfoManager.getInstance().getMachineInfoById(RobotAgentFixture.MACHINE_ID);
        assertTrue(RemoteHttpUtils.remoteGetHttp("http://127.0.0.1/", agent).contains("nginx"));
    }

    @Test
    void localFileHelpers() throws Exception {
        File text = new File(dir, "text/a.properties");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', '=', '1', '\r', '\n', 'b', '=', '2', '\r', '\n'});
        // a BOM file with a byte invalid in UTF-8 is left as it is
        byte[] invalid = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'c', '=', (byte) 0xFF, '\r', '\n'};
        File invalidText = new File(dir, "text/c.properties");
        Files.write(invalidText.toPath(), invalid);
        TextFileProcessor.processDirectory(text.getParentFile());
        assertEquals("a=1\nb=2\n", Files.readString(text.toPath(), StandardCharsets.ISO_8859_1));
        assertArrayEquals(invalid, Files.readAllBytes(invalidText.toPath()));

        File mapping = new File(RuntimeUtil.getMonitorAppConf(), "domain-mapping.properties");
        Files.writeString(mapping.toPath(), "10.0.0.1@8000=demo.local\n");
        assertEquals("http://demo.local/x", DomainMappingUtil.replace("http://10.0.0.1:8000/x"));
        assertEquals("http://10.0.0.2:8000/x", DomainMappingUtil.replace("http://10.0.0.2:8000/x"));
    }

    @Test
    void middlewareToolHelpers() throws Exception {
        File tools = new File(dir, "tools/sub");
        tools.mkdirs();
        Files.writeString(new File(tools, "jdk-8u1.tar.gz").toPath(), "j");
        assertEquals("jdk-8u1.tar.gz", XcUtils.getPackageName(tools.getParentFile(), "jdk").getFileName().toString());
        assertNull(XcUtils.getPackageName(tools.getParentFile(), "tomcat"));
        assertEquals("2024-01-02", XcUtils.formatDate("20240102"));
        assertEquals("d_text", XcUtils.formatDate("d_text"));
    }

    @Test
    void upgradeScriptAndDownload() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File cmd = new File(RuntimeUtil.getCmdPath());
        MonitorUpgradeUtils.createShell();
        String script = Files.readString(new File(cmd, "updateMaster.sh").toPath());
        assertTrue(script.matches("(?s).*" + today + "\\d{6}.*"), script);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f.zip", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("zip".getBytes());
            exchange.close();
        });
        server.start();
        try {
            File saveDir = new File(dir, "download");
            saveDir.mkdirs();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.zip";
            assertEquals("f.zip", rest.postForObject("/downloadFile.json", Map.of("fileUrl", url, "saveDir", saveDir.getPath() + "/"), JsonResponse.class).getData());
            assertEquals("zip", Files.readString(new File(saveDir, "f.zip").toPath()));

            // the package goes on to another machine's agent
            RobotAgentFixture.start(jdbcTemplate);
            HttpDownloadUtil.uploadFile(RobotAgentFixture.IP, RobotAgentFixture.PORT, saveDir.getPath(), "f.zip");
            assertEquals("zip", Files.readString(new File(RobotAgentFixture.root(), "app/package/f.zip").toPath()));
        } finally {
            server.stop(0);
        }
    }

    private static void zip(File zip, String entry) throws Exception {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write('d');
            out.closeEntry();
        }
    }
}
