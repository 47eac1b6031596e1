package weaver.monitor.rule.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.util.PropUtil;

/**
 * Job D15: backup settings and the CSV export of platform tables.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BackupRoutesTest {
    @Autowired
    TestRestTemplate rest;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    @Test
    void settingsAreCreatedThenMergedWithTheFile() throws Exception {
        File conf = new File(EmonitorBackupCommon.backupConfig);
        Files.deleteIfExists(conf.toPath());
        assertEquals("1d", ((Map<?, ?>) post("getBackupProp.json", Map.of())).get("backup.cycle"));
        assertEquals("1d", PropUtil.getProperties(conf).getProperty("backup.cycle"));

        PropUtil.putSafeProperties(conf.getPath(), "backup.cycle", "2d");
        PropUtil.putSafeProperties(conf.getPath(), "backup.other.machine.enable", "1");
        PropUtil.putSafeProperties(conf.getPath(), "backup.db.tables", "d_extra");
        Map<?, ?> merged = (Map<?, ?>) post("getBackupProp.json", Map.of());
        assertEquals("2d", merged.get("backup.cycle"));
        // the file can add tables but not drop the defaults
        assertTrue(String.valueOf(merged.get("backup.db.tables")).contains("d_extra"));
        assertTrue(String.valueOf(merged.get("backup.db.tables")).contains(EmonitorBackupCommon.DEFAULT_BAK_TABLES.get(0)));
        post("initUpdateProp.json", Map.of());
        assertEquals("0", PropUtil.getProperties(conf).getProperty("backup.other.machine.enable"));
    }

    @Test
    void tablesAreExportedToCsv() throws Exception {
        File dir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_backup");
        dir.mkdirs();
        post("exportDataToCsv.json", Map.of("dbBakPath", dir.getPath(), "tables", List.of("machine_info", "machine_info where 1=1")));
        List<String> lines = Files.readAllLines(new File(dir, "machine_info.csv").toPath());
        assertTrue(lines.get(0).toLowerCase().contains("machine_name"), lines.get(0));
        assertTrue(lines.size() > 1);
        assertFalse(new File(dir, "machine_info where 1=1.csv").exists());
    }
}
