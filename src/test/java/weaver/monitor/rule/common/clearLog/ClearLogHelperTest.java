package weaver.monitor.rule.common.clearLog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.log.ServerLogManager;

/**
 * Log clean-up of a service on the master, as the disk-space alarm runs it and on demand through its route.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClearLogHelperTest {
    @Autowired
    TestRestTemplate rest;

    @Test
    void alarmCleanUpDeletesDatedLogsAndEmptiesTheOthers() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals(now - 604800000L, ClearLogHelper.parseTimeDiff("7d", now, false));
        assertEquals(now + 7200000L, ClearLogHelper.parseTimeDiff(" 2h", now, true));
        assertNull(ClearLogHelper.parseTimeDiff("2D", now, false));

        File logs = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_clear/logs");
        logs.mkdirs();
        File dated = write(new File(logs, "app-2020-01-01.log"));
        File current = write(new File(logs, "app.log"));
        File other = write(new File(logs, "keep.txt"));
        String master = MachineInfoManager.getInstance().getLocalMachine().getId();
        ServerLogManager manager = new ServerLogManager();
        manager.setServerName("d-svc");

        // a path that climbs out is refused
        ClearLogHelper.doClearLog(manager, master, "7d", "app", logs.getPath() + "/../logs", ClearLogHelper.parseTimeDiff("7d", now, false), true);
        assertTrue(dated.exists());

        assertEquals(true, rest.postForObject("/doClearLog.json", Map.of("serverLogManager", Map.of("serverName", "d-svc"), "machineId", master, "clearTimeRange", "7d",
                "fileName", "app", "logPath", logs.getPath(), "timeDiff", now - 604800000L, "warringClear", true), JsonResponse.class).getData());
        assertFalse(dated.exists());
        assertEquals(0, current.length());
        assertEquals(1, other.length());
    }

    private static File write(File file) throws Exception {
        Files.writeString(file.toPath(), "x");
        return file;
    }
}
