package weaver.monitor.dbmanager.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;

import org.h2.tools.Restore;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

/**
 * 用最近的备份恢复内置 H2 数据库（&lt;root&gt;/db/monitordb）。备份由 CopyDBRule 生成：
 * 文件复制 db/monitordb.mv.db.bak，或 BACKUP TO 生成的 db/bak/monitordb.mv.bak.zip、db/monitordb.mv.bak.zip。
 */
public class EmbeddedDbRestorer {

    private static final Logger logger = Logger.getLogger(EmbeddedDbRestorer.class);

    private static final String DB_NAME = "monitordb";

    public void restoreLatest(JdbcTemplate jdbcTemplate) throws Exception {
        File dbDir = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db");
        Optional<File> latest = Arrays.stream(new File[]{
                        new File(dbDir, DB_NAME + ".mv.db.bak"),
                        new File(new File(dbDir, "bak"), DB_NAME + ".mv.bak.zip"),
                        new File(dbDir, DB_NAME + ".mv.bak.zip")})
                .filter(file -> file.isFile() && file.length() > 0)
                .max(Comparator.comparingLong(File::lastModified));
        if (!latest.isPresent()) {
            throw new IllegalStateException("没有可用的运维平台数据库备份，目录：" + dbDir.getAbsolutePath());
        }
        File backup = latest.get();
        // 关闭已打开的数据库，再替换数据库文件；文件损坏时数据库本就打不开
        try {
            jdbcTemplate.execute("SHUTDOWN");
        } catch (Exception e) {
            logger.info("关闭运维平台数据库：{}", e.getMessage());
        }
        File dbFile = new File(dbDir, DB_NAME + ".mv.db");
        File damaged = new File(dbDir, DB_NAME + ".mv.db.damaged");
        if (dbFile.exists()) {
            Files.move(dbFile.toPath(), damaged.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        if (backup.getName().endsWith(".zip")) {
            Restore.execute(backup.getAbsolutePath(), dbDir.getAbsolutePath(), DB_NAME);
        } else {
            Files.copy(backup.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        logger.info("已用备份{}恢复运维平台数据库，损坏的文件保留为{}", backup.getAbsolutePath(), damaged.getAbsolutePath());
    }
}
