package weaver.monitor.rule.common.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.util.PropUtil;

/**
 * Backup settings, the CSV export of platform tables and the dump of the listed tables by app/cmd/backup_tables.sh.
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

    @Test
    void listedTablesAreDumpedByTheBundledClient() throws Exception {
        // stand-in for the bundled MySQL's client (the bundled server on 3308 is not here): it prints its arguments
        File client = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "mysql/base/bin/mysqldump");
        client.getParentFile().mkdirs();
        Files.writeString(client.toPath(), "#!/bin/sh\necho \"$@\"\n");
        client.setExecutable(true);
        File dir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "d_dump");
        dir.mkdirs();
        // as on a program that has not served getBackupProp yet: the route loads the settings itself
        EmonitorBackupCommon.backupDbTables = null;
        PropUtil.putSafeProperties(EmonitorBackupCommon.backupConfig, "backup.db.tables", "d_dumped");
        post("machineMysqlDump.json", Map.of("dbBakPath", dir.getPath()));
        String dump = Files.readString(new File(dir, "weaverops.sql").toPath());
        assertTrue(dump.startsWith("-h127.0.0.1 -P3308 -uroot "), dump);
        assertTrue(dump.contains(" weaverops ") && dump.contains(" machine_info") && dump.contains(" d_dumped"), dump);
    }

    @Test
    void newestUpgradeRecordIsNotFilteredOut() throws Exception {
        File records = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "versionupgrade/bakRecord");
        File old = new File(records, "d_rec");
        File newest = new File(records, "d_rec_2");
        try {
            new File(old, "d_files").mkdirs();
            new File(newest, "d_files").mkdirs();
            old.setLastModified(System.currentTimeMillis() - 60000);
            post("getBackupProp.json", Map.of());
            assertTrue(EmonitorBackupCommon.filterList.contains(old.getAbsolutePath()), EmonitorBackupCommon.filterList.toString());
            assertFalse(EmonitorBackupCommon.filterList.contains(newest.getAbsolutePath()), EmonitorBackupCommon.filterList.toString());
        } finally {
            FileUtils.deleteDirectory(old);
            FileUtils.deleteDirectory(newest);
        }
    }
}
