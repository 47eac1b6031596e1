package weaver.monitor.rule.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import weaver.monitor.common.RuntimeUtil;

/**
 * 国际化脚本只在程序从 jar 运行时执行：把程序的类和脚本 initDB/h2/*.sql 打成 jar，从它启动程序
 */
class I18nScriptTest {
    private static final String H2_OPTIONS = ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=USER";

    @Test
    void startFromJarRunsNewScriptsOnce() throws Exception {
        File work = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "../f_i18n").getCanonicalFile();
        FileUtils.deleteDirectory(work);
        File root = new File(work, "root");
        File conf = new File(root, "app/conf");
        conf.mkdirs();
        Files.write(new File(conf, "monitor_i18n.properties").toPath(), "multilingual_switch=0".getBytes());
        // 已记录执行过的脚本不再执行
        String url = "jdbc:h2:file:" + root.getAbsolutePath() + "/db/monitordb" + H2_OPTIONS;
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            conn.createStatement().execute("CREATE TABLE i18n_sqlupgradeloginfo (create_time datetime, scriptname varchar(64), delete_type int NOT NULL DEFAULT '0')");
            conn.createStatement().execute("insert into i18n_sqlupgradeloginfo(scriptname,delete_type) values('initDB/h2/f_b.sql',0)");
        }

        File jar = new File(work, "f-app.jar");
        Path classes = new File(BaseDbService.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.walk(classes)) {
            for (Path p : (Iterable<Path>) files.filter(p -> !p.equals(classes))::iterator) {
                String name = classes.relativize(p).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new JarEntry(Files.isDirectory(p) ? name + "/" : name));
                if (!Files.isDirectory(p)) {
                    Files.copy(p, out);
                }
            }
            entry(out, "initDB/h2/f_a.sql", "-- 两条语句，各以单独一行的 ; 结束\ninsert into key_value(m_key,m_value)\n values('f_i18n_a1','1')\n;\ninsert into key_value(m_key,m_value) values('f_i18n_a2','2');\n;\n");
            entry(out, "initDB/h2/f_b.sql", "insert into key_value(m_key,m_value) values('f_i18n_b','1')\n;\n");
            entry(out, "initDB/mysql/f_c.sql", "insert into key_value(m_key,m_value) values('f_i18n_c','1')\n;\n");
        }

        Process app = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getAbsolutePath(),
                "-cp", jar.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path"),
                "weaver.monitor.MonitorApplication", "--monitor.root=" + root.getAbsolutePath(), "--server.port=0")
                .redirectErrorStream(true).start();
        CompletableFuture<Boolean> done = CompletableFuture.supplyAsync(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("国际化数据结束")) {
                        return true;
                    }
                    if (line.contains("Application run failed")) {
                        return false;
                    }
                }
            } catch (Exception ignored) {
            }
            return false;
        });
        try {
            assertTrue(done.get(180, TimeUnit.SECONDS));
        } finally {
            app.destroy();
            app.waitFor(60, TimeUnit.SECONDS);
        }

        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            assertEquals(List.of("f_i18n_a1", "f_i18n_a2"), column(conn, "select m_key from key_value where m_key like 'f_i18n%' order by m_key"));
            assertEquals(List.of("initDB/h2/f_a.sql", "initDB/h2/f_b.sql"), column(conn, "select scriptname from i18n_sqlupgradeloginfo order by scriptname"));
        }
    }

    private static void entry(JarOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> column(Connection conn, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
