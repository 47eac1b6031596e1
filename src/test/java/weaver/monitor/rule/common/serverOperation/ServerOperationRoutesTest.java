package weaver.monitor.rule.common.serverOperation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.alibaba.druid.pool.DruidDataSource;

import cn.hutool.core.thread.ThreadUtil;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.controller.UIController;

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
     * jstack of a running JVM into a file, and its JVM arguments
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
     * Disk and memory history of a host within a time range, and its latest load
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
     * The self-backup copies the H2 file (type cp) or writes H2's BACKUP zip and drops the copy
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

    /**
     * Pool statistics of the service found by its machine's ip and its port
     */
    @Test
    void poolStatisticsByPort() {
        jdbcTemplate.update("delete from POOL_INFO where IP='e_pool'");
        jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,monitor_dir,sort_order,enable) values ('e_pool','e_pool','Linux','e_pool','/tmp',92,'1')");
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_port,server_dir,enable) values ('e_pool','e_pool','e_app','8088','/tmp','1')");
        jdbcTemplate.update("insert into POOL_INFO (INFO_TIME,ALIAS,ACTIVE,IP,SERVERNAME) values ('2024-01-01 10:00:00','ecology',3,'e_pool','e_app'),"
                + "('2024-01-01 11:00:00','ecology',5,'e_pool','e_app'),('2024-01-01 12:00:00','ecology',9,'e_pool','other')");
        try {
            List<?> rows = (List<?>) post("getPoolStatistics.json", Map.of("ip", "e_pool", "port", "8088"));
            assertEquals(1, rows.size());
            assertEquals(5, ((Map<?, ?>) rows.get(0)).get("active"));
        } finally {
            jdbcTemplate.update("delete from server_info where id='e_pool'");
            jdbcTemplate.update("delete from machine_info where id='e_pool'");
        }
    }

    /**
     * Idle connections of a Druid pool of this JVM released by its name: those idle long enough, then all
     */
    @Test
    void releasePoolConnections() throws Exception {
        DruidDataSource pool = new DruidDataSource();
        pool.setName("e_pool");
        pool.setUrl("jdbc:h2:mem:e_pool");
        Connection old = pool.getConnection(), recent = pool.getConnection(), used = pool.getConnection();
        old.close();
        Thread.sleep(1000);
        recent.close();
        try {
            assertEquals(1, ((Map<?, ?>) post("releaseDummyConn.json", Map.of("alias", "e_pool", "minActiveTime", "500"))).get("count"));
            assertEquals(1, pool.getPoolingCount());
            used.close();
            assertEquals(2, ((Map<?, ?>) post("releaseAllActiveConn.json", Map.of("alias", "e_pool", "minActiveTime", "500"))).get("count"));
            assertEquals(0, pool.getPoolingCount());
        } finally {
            pool.close();
        }
    }

    /**
     * A thread of this JVM killed by its name; the thread serving a URL (jstack of a stopped JVM) killed by the URL
     */
    @Test
    void killThreads() throws Exception {
        Thread named = new Thread(() -> ThreadUtil.sleep(60000), "e_kill");
        named.start();
        assertEquals(1, post("killThreadsByName.json", Map.of("threadNames", List.of("e_kill", "e_none"))));
        named.join(5000);
        assertFalse(named.isAlive());

        File source = new File(RuntimeUtil.getMonitorPath(), "e_jvm/ESleep.java");
        FileUtils.writeStringToFile(source, "public class ESleep { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }", StandardCharsets.UTF_8);
        Process jvm = new ProcessBuilder("java", source.getPath()).start();
        try {
            Thread.sleep(3000);
            new ProcessBuilder("kill", "-STOP", String.valueOf(jvm.pid())).start().waitFor();
            CompletableFuture<String> jstack = CompletableFuture.supplyAsync(() -> rest.postForObject("/generateJstack.json",
                    Map.of("pid", jvm.pid(), "file", new File(source.getParent(), "stopped.log").getPath()), String.class));
            Thread.sleep(2000);
            assertEquals(1, post("killThreadsByUrl.json", Map.of("urls", List.of("/generateJstack.json"))));
            assertTrue(jstack.get(5, TimeUnit.SECONDS).contains("\"status\":500"));
        } finally {
            jvm.destroyForcibly();
        }
    }

    /**
     * A forbidden URL is refused afterwards
     */
    @Test
    void forbiddenUrl() {
        post("listDumpFiles.json", Map.of());
        assertEquals(true, post("forbiddenByUrl.json", Map.of("urls", List.of("/listDumpFiles.json"))));
        try {
            assertFalse(rest.postForObject("/listDumpFiles.json", Map.of(), JsonResponse.class).isSuccess());
        } finally {
            UIController.forbiddenUrls.remove("/listDumpFiles.json");
        }
    }
}
