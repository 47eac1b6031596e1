package weaver.monitor.rule.common.dataLog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import weaver.monitor.common.RuntimeUtil;

/**
 * The scheduled purge of the platform's own dated logs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DelLogRuleTest {

    @Test
    void processDeletesLogsOlderThanTheirKeepDays() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File app = new File(RuntimeUtil.getWebAppRootPath());
        File oldCpu = write(new File(app, "data/cpu/d_srv/cpu_20200101.log"));
        File newCpu = write(new File(app, "data/cpu/d_srv/cpu_" + today + ".log"));
        File oldOperation = write(new File(app, "log/serverOperation/serverOperation-2020-01-01.log.gz"));
        File oldInstall = write(new File(app, "log/install/install-2020-01-01.log.gz"));
        File oldThread = write(new File(app, "data/thread/d_srv/20200101"));
        File undated = write(new File(app, "data/cpu/d_srv/cpu_x.log"));

        new DelLogRule().process();
        assertFalse(oldCpu.exists());
        assertFalse(oldOperation.exists());
        assertFalse(oldInstall.exists());
        assertFalse(oldThread.exists());
        assertTrue(newCpu.exists());
        assertTrue(undated.exists());
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "x");
        return file;
    }
}
