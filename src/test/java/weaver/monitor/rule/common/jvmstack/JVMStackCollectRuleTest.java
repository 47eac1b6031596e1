package weaver.monitor.rule.common.jvmstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.BaseConfig;
import weaver.monitor.rule.common.serverOperation.ServerOperationRule;

/**
 * Thread counts of a jstack dump, the scheduled collection of an open server's dumps by app/cmd/autoJstack.sh,
 * the run that stops the collection of a server no longer monitored, and the collection loop ending with the process that started it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class JVMStackCollectRuleTest {
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void dumpCountsGoToTheDatabaseAndTheDayFile() throws Exception {
        File dump = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_jstack/thread.log");
        dump.getParentFile().mkdirs();
        Files.writeString(dump.toPath(), "2024-01-02 03:04:05\n"
                + "\"http-nio-1\" #1\n   java.lang.Thread.State: WAITING\n\tat java.lang.Object.wait(Native Method)\n\n"
                + "\"http-nio-2\" #2\n\tat weaver.filter.X.doFilter(X.java:1)\n\n"
                + "\"main\" #3\n\tat d.Main.main(Main.java:1)\n\n"
                + "Found 1 deadlock.\n");
        jdbcTemplate.update("delete from CONCURRENT_INFO where SERVERID='d_js'");
        new JVMStackCollectRule().caculateAndSaveConcurrentInfo("d_js", dump);

        Map<String, Object> row = jdbcTemplate.queryForMap("select * from CONCURRENT_INFO where SERVERID='d_js'");
        assertEquals(3, ((Number) row.get("THREAD_COUNT")).intValue());
        assertEquals(1, ((Number) row.get("DEAC_LOCK_COUNT")).intValue());
        assertEquals(1, ((Number) row.get("USER_THREAD_COUNT")).intValue());
        assertEquals(1, ((Number) row.get("IDLE_THREAD_COUNT")).intValue());
        List<String> lines = Files.readAllLines(BaseConfig.getCurrentConcurrentInfoFile().toPath());
        assertTrue(lines.contains("2024-01-02 03:04:05\t1\t1\t1\t1\t3"), lines.toString());
    }

    @Test
    void aServerWithoutAnOpenLogRowHasItsCollectionStopped() throws Exception {
        Process collector = new ProcessBuilder("sleep", "60").start();
        jdbcTemplate.update("delete from server_info where id='d_js'");
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,server_type,server_port,ENABLE) values ('d_js',?,'d-js','E10_MICRO','8080','1')",
                MachineInfoManager.getInstance().getLocalMachine().getId());
        try {
            ServerOperationRule.staticPid.put("d_js", collector.pid());
            new JVMStackCollectRule().process();
            assertTrue(collector.waitFor(10, TimeUnit.SECONDS));
            assertFalse(ServerOperationRule.staticPid.containsKey("d_js"));
        } finally {
            collector.destroyForcibly();
            jdbcTemplate.update("delete from server_info where id='d_js'");
        }
    }

    @Test
    void theScheduledRuleCollectsDumpsOfAnOpenServer() throws Exception {
        File javaPath = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_jsc");
        javaPath.mkdirs();
        Files.deleteIfExists(new File(javaPath, "jdk").toPath());
        Files.createSymbolicLink(new File(javaPath, "jdk").toPath(), Path.of(System.getProperty("java.home")));
        jdbcTemplate.update("insert into server_info (id,pid,machine_id,server_name,server_type,server_port,java_path,ENABLE) values ('d_jsc',?,?,'d-jsc','E10_MICRO','8080',?,'1')",
                ProcessHandle.current().pid(), MachineInfoManager.getInstance().getLocalMachine().getId(), javaPath.getPath());
        jdbcTemplate.update("insert into server_info_log (server_id,log_time,deleted,is_open,is_master_monitor) values ('d_jsc',1,0,1,1)");
        try {
            File dir = ServerOperationRule.getInstance().getJstackDirInDefaultPath(0, "d-jsc-8080");
            File[] dumps = null;
            for (int i = 0; i < 60 && (dumps == null || dumps.length < 2); i++) {
                Thread.sleep(500);
                dumps = dir.listFiles((d, name) -> name.matches("thread_\\d{6}\\.log"));
            }
            assertTrue(dumps != null && dumps.length >= 2, "dumps: " + (dumps == null ? 0 : dumps.length));
            // The script writes one dump after another: once two exist, the oldest is finished.
            Arrays.sort(dumps);
            assertTrue(Files.readString(dumps[0].toPath()).contains("Full thread dump"));
        } finally {
            jdbcTemplate.update("delete from server_info_log where server_id='d_jsc'");
            for (int i = 0; i < 20 && ServerOperationRule.staticPid.containsKey("d_jsc"); i++) {
                Thread.sleep(500);
            }
            jdbcTemplate.update("delete from server_info where id='d_jsc'");
        }
    }

    @Test
    void theCollectionLoopEndsWithTheProcessThatStartedIt() throws Exception {
        File dir = Files.createTempDirectory(Path.of(RuntimeUtil.E_MONITOR_ROOT_PATH), "d_jsl").toFile();
        // The loop's stdout is piped to cat, which ends when the loop has ended (a zombie too).
        List<Process> pipeline = ProcessBuilder.startPipeline(List.of(new ProcessBuilder("bash", "-c",
                new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "app/cmd/autoJstack.sh") + " " + System.getProperty("java.home") + "/bin/ "
                        + ProcessHandle.current().pid() + " " + dir + "/ 1 & wait"), new ProcessBuilder("cat")));
        try {
            for (int i = 0; i < 60 && dir.list().length == 0; i++) {
                Thread.sleep(500);
            }
            assertTrue(dir.list().length > 0, "no dump");
            pipeline.get(0).destroy();
            assertTrue(pipeline.get(1).waitFor(60, TimeUnit.SECONDS), "the loop still runs after its parent ended");
        } finally {
            pipeline.forEach(Process::destroyForcibly);
        }
    }
}
