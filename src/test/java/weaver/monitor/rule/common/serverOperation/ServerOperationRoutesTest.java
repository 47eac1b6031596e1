package weaver.monitor.rule.common.serverOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ServerOperationRoutesTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    /**
     * E17: jstack of a running JVM into a file, and its JVM arguments
     */
    @Test
    void jvmDiagnostics() throws Exception {
        File dir = new File(RuntimeUtil.getMonitorPath(), "e_jvm");
        File source = new File(dir, "ESleep.java");
        FileUtils.writeStringToFile(source, "public class ESleep { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }", StandardCharsets.UTF_8);
        Process jvm = new ProcessBuilder("java", "-Xmx64m", "-De.mark=diag", source.getPath()).start();
        try {
            Thread.sleep(3000);
            File file = new File(dir, "thread.log");
            assertEquals(true, post("generateJstack.json", Map.of("pid", jvm.pid(), "file", file.getPath())));
            assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("Full thread dump"));
            assertEquals(List.of("-Xmx64m", "-De.mark=diag"), post("captureVMArguments.json", Map.of("pid", jvm.pid())));
        } finally {
            jvm.destroy();
        }
    }

    /**
     * MaxMetaspaceSize values in KB: k, m and g suffixes; a bare number is bytes; a fraction is not parsed
     */
    @Test
    void metaspaceSize() {
        ServerOperationRule rule = ServerOperationRule.getInstance();
        assertEquals(524288L, rule.parseMaxMetaspaceSizeToKb("512m"));
        assertEquals(1048576L, rule.parseMaxMetaspaceSizeToKb(" 1G "));
        assertEquals(1024L, rule.parseMaxMetaspaceSizeToKb("1024k"));
        assertEquals(524288L, rule.parseMaxMetaspaceSizeToKb("536870912"));
        assertEquals(0L, rule.parseMaxMetaspaceSizeToKb("1.5g"));
    }

    /**
     * E18: disk and memory history of a host within a time range, and its latest load
     */
    @Test
    void hostMetricHistory() {
        jdbcTemplate.update("delete from IO_INFO where IP='e_host'");
        jdbcTemplate.update("insert into IO_INFO (INFO_TIME,DEVICE,`READ`,`WRITE`,IP) values ('2024-01-02 10:00:00','vda',1.5,2.5,'e_host')");
        jdbcTemplate.update("insert into IO_INFO (INFO_TIME,DEVICE,`READ`,`WRITE`,IP) values ('2024-01-03 10:00:00','vda',9,9,'e_host')");
        List<?> rows = (List<?>) post("captureIODatas.json", Map.of("start", "2024-01-02 00:00:00", "end", "2024-01-02 23:59:59", "ip", "e_host"));
        assertEquals(1, rows.size());
        assertEquals("vda", ((Map<?, ?>) rows.get(0)).get("device"));
        jdbcTemplate.update("delete from MEM_INFO where IP='e_host'");
        jdbcTemplate.update("insert into MEM_INFO (INFO_TIME,MEMUSAGE,SWAPUSAGE,IP) values ('2024-01-02 10:00:00',40,1,'e_host')");
        jdbcTemplate.update("insert into LOADAVG_INFO (INFO_TIME,LOADAVG1,LOADAVG5,LOADAVG15,ACTIVE,TOTAL,LASTPID,IP) values ('2024-01-02 10:00:00',0.5,0.4,0.3,1,99,123,'e_host')");
        assertEquals(1, ((List<?>) post("captureMemDatas.json", Map.of("start", "2024-01-02 00:00:00", "end", "2024-01-02 23:59:59", "ip", "e_host"))).size());
        assertTrue(post("getLoadAvgNow.json", Map.of()).toString().contains("lastPid=123"));
    }

    /**
     * E19: the self-backup copies the H2 file (type cp) or writes H2's BACKUP zip and drops the copy
     */
    @Test
    void h2SelfBackup() {
        File copy = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db/monitordb.mv.db.bak");
        File zip = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db/bak/monitordb.mv.bak.zip");
        copy.delete();
        try {
            SystemSetting.setProperty("h2.backup.type", "cp");
            new CopyDBRule().process();
            assertTrue(copy.length() > 0);
            SystemSetting.setProperty("h2.backup.type", "backup");
            new CopyDBRule().process();
            assertTrue(zip.length() > 0);
            assertFalse(copy.exists());
        } finally {
            jdbcTemplate.update("delete from monitor_system_settings where set_name='h2.backup.type'");
        }
    }
}
