package weaver.monitor.rule.common.ui.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.controller.JsonResponse;

/**
 * 业务数据库监控：规则按 dbSetting 采集；PostgreSQL 为真实库，其他库的服务器不可达。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DbMonitorRuleTest {
    private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void onlyThisTestsDatabases() {
        // 规则采集 dbSetting 的所有行，各采集器的第一次采集只做一次
        jdbcTemplate.update("delete from dbSetting where db_name like 'b!_%' escape '!'");
    }

    private void setting(String dbName, String dbType, String url, String paw, int isNow) {
        jdbcTemplate.update("delete from dbSetting where db_name=?", dbName);
        jdbcTemplate.update("insert into dbSetting(db_name, db_type, url, name, paw, isNow) values (?, ?, ?, 'monitor', ?, ?)", dbName, dbType, url, paw, isNow);
    }

    private int isNow(String dbName) {
        return jdbcTemplate.queryForObject("select isNow from dbSetting where db_name=?", Integer.class, dbName);
    }

    @Test
    void pgSamplerStoresActiveSqlAndMarksReachability() throws Exception {
        // 一条正在执行的语句，采集时是活跃SQL
        try (Connection busy = DriverManager.getConnection(PG_URL, "monitor", "monitor")) {
            CompletableFuture<Boolean> sleeping = CompletableFuture.supplyAsync(() -> {
                try {
                    return busy.createStatement().execute("select pg_sleep(6)");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try (Connection watch = DriverManager.getConnection(PG_URL, "monitor", "monitor")) {
                for (int i = 0; i < 50; i++) {
                    var rs = watch.createStatement().executeQuery("select count(*) from pg_stat_activity where state='active' and query like 'select pg_sleep%'");
                    rs.next();
                    if (rs.getInt(1) > 0) {
                        break;
                    }
                    Thread.sleep(100);
                }
            }
            jdbcTemplate.update("delete from pg_data where db_name='b_pg'");
            setting("b_pg", "pg", PG_URL, "monitor", 0);
            setting("b_pg_bad", "pg", PG_URL, "wrong", 1);

            new DbMonitorRule().process();

            assertEquals(1, isNow("b_pg"));
            assertEquals(0, isNow("b_pg_bad"));
            List<String> sqls = jdbcTemplate.queryForList("select query_sql from pg_data where db_name='b_pg' and query_sql is not null", String.class);
            assertTrue(sqls.contains("select pg_sleep(6)"), sqls.toString());
            sleeping.join();
        }
    }

    /**
     * 在数据库替身（stubs/db，H2）中执行语句，返回其连接地址
     */
    private static String standIn(String url, String... sqls) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "monitor", "monitor")) {
            for (String sql : sqls) {
                connection.createStatement().execute(sql);
            }
        }
        return url;
    }

    private List<Map<String, Object>> rows(String table, String nameColumn, String dbName) {
        return jdbcTemplate.queryForList("select * from " + table + " where " + nameColumn + "=?", dbName);
    }

    @Test
    void dmAndShenTongSamplersStoreActiveSessions() throws Exception {
        String sessions = "insert into SESSIONS values (1, 'ACTIVE', DATEADD(SECOND, -30, LOCALTIMESTAMP), 'u1', 'jdbc', '10.0.0.1', 'select 1 from b_t'),"
                + " (2, 'IDLE', LOCALTIMESTAMP, 'u2', 'jdbc', '10.0.0.2', null)";
        String dm = standIn("jdbc:h2:mem:b_dm;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/dm.sql'", sessions);
        String st = standIn("jdbc:h2:mem:b_st;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/st.sql'", sessions);
        jdbcTemplate.update("delete from dm_data where db_name='b_dm'");
        jdbcTemplate.update("delete from st_data where db_name='b_st'");
        setting("b_dm", "dm", dm, "monitor", 0);
        setting("b_st", "st", st, "monitor", 0);

        new DbMonitorRule().process();

        for (String[] db : new String[][]{{"dm_data", "b_dm"}, {"st_data", "b_st"}}) {
            assertEquals(1, isNow(db[1]));
            List<Map<String, Object>> rows = rows(db[0], "db_name", db[1]);
            Map<String, Object> slow = rows.stream().filter(row -> row.get("query_sql") != null).findFirst().get();
            assertEquals("select 1 from b_t", slow.get("query_sql"));
            assertEquals("u1", slow.get("username"));
            assertTrue(Integer.parseInt(slow.get("sql_time").toString()) >= 29, slow.toString());
            // 活跃高频SQL：每条语句一行（此处只有一个活跃会话）
            assertTrue(rows.stream().anyMatch(row -> "select 1 from b_t".equals(row.get("query_sql2")) && "1".equals(row.get("cnt"))), rows.toString());
        }
    }

    @Test
    void dmSamplerCollectsEveryDatabaseAndCountsSessionsPerStatement() throws Exception {
        String sessions = "insert into SESSIONS values (11, 'ACTIVE', LOCALTIMESTAMP, 'u1', 'jdbc', '10.0.0.1', 'select 2 from b_t'),"
                + " (12, 'ACTIVE', LOCALTIMESTAMP, 'u2', 'jdbc', '10.0.0.2', 'select 2 from b_t')";
        List<String> dbNames = List.of("b_dm_a", "b_dm_b");
        for (String dbName : dbNames) {
            jdbcTemplate.update("delete from dm_data where db_name=?", dbName);
            setting(dbName, "dm", standIn("jdbc:h2:mem:" + dbName + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/dm.sql'", sessions), "monitor", 0);
        }

        new DbMonitorRule().process();

        // 每个库都采集；同一语句的两个活跃会话计为一行，cnt 为 2
        for (String dbName : dbNames) {
            List<Map<String, Object>> rows = rows("dm_data", "db_name", dbName);
            assertTrue(rows.stream().anyMatch(row -> "select 2 from b_t".equals(row.get("query_sql2")) && "2".equals(row.get("cnt"))), dbName + rows);
        }
    }

    @Test
    void oracleSnapshotAndWarningLists() throws Exception {
        String url = standIn("jdbc:h2:mem:b_ora;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/db/oracle.sql'",
                "insert into V$RECOVERY_FILE_DEST values ('/fra', 107374182400, 50465865728, 0)",
                "insert into V$SESSION values (1, 'ACTIVE', 'USER'), (2, 'INACTIVE', 'USER'), (3, 'ACTIVE', 'BACKGROUND')",
                "insert into V$STATNAME values (1, 'execute count'), (2, 'user commits')",
                "insert into V$SYSSTAT values (1, 1000), (2, 20)",
                "insert into DBA_DATA_FILES values ('/d/u1.dbf', 'B_TS', 32212254720, 'YES', 64424509440)",
                "insert into DBA_FREE_SPACE values ('B_TS', 0)",
                "insert into DBA_SEGMENTS values ('B', 'B_BIG', null, 'TABLE', 2147483648), ('B', 'B_BIG_PK', null, 'INDEX', 1073741824)",
                "insert into DBA_INDEXES values ('B', 'B_BIG_PK', 'B_BIG')");
        jdbcTemplate.update("delete from oracle_data where oracle_name='b_ora'");
        setting("b_ora", "oracle", url, "monitor", 1);

        new DbMonitorRule().process();
        Map<String, Object> snapshot = rows("oracle_data", "oracle_name", "b_ora").get(0);
        assertEquals("0.47", snapshot.get("used_percent"));
        assertEquals("3", snapshot.get("conn_num"));
        assertEquals("1", snapshot.get("sesscount"));
        assertEquals("1000", snapshot.get("execute_count"));
        assertEquals("20", snapshot.get("user_commits"));

        Map<?, ?> tablespace = oracleEntry("getOracleTableWarings", Map.of());
        assertEquals("B_TS", tablespace.get("ecology"));
        assertEquals("50.00", tablespace.get("userpr"));
        assertEquals("0.47", oracleEntry("getOracleUsedPercentWarings", Map.of()).get("usedPercent"));
        Map<?, ?> top = oracleEntry("getOracleTableTopWarings", Map.of());
        assertEquals("B_BIG", top.get("segmentName"));
        assertEquals("1", top.get("indexCount"));
        assertEquals("3.00", top.get("sumTotal"));
    }

    private Map<?, ?> oracleEntry(String list, Map<String, Object> params) {
        List<?> warnings = (List<?>) rest.postForObject("/" + list + ".json", params, JsonResponse.class).getData();
        Map<?, ?> warning = (Map<?, ?>) warnings.stream().filter(w -> "b_ora".equals(((Map<?, ?>) w).get("oracleName"))).findFirst().get();
        return (Map<?, ?>) ((List<?>) warning.get("oracleData")).get(0);
    }

    @Test
    void sqlServerSamplerAndWarningLists() throws Exception {
        String url = standIn("jdbc:h2:mem:msdb;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;IGNORE_UNKNOWN_SETTINGS=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;INIT=RUNSCRIPT FROM 'stubs/db/sqlserver.sql'",
                "delete from SYS.DATABASES", "delete from SYS.SYSPROCESSES", "delete from SYS.SYSFILES", "delete from SYS.DATABASE_FILES",
                "delete from DBO.BACKUPSET", "delete from DBO.BACKUPMEDIAFAMILY", "delete from SYS.TABLES", "delete from SYS.INDEXES",
                "delete from SYS.PARTITIONS", "delete from SYS.ALLOCATION_UNITS", "delete from SYS.SCHEMAS",
                "insert into SYS.DATABASES values ('master', 1), ('b_app', 5)",
                "insert into SYS.SYSPROCESSES values (51, 5), (52, 5), (53, 1)",
                "insert into SYS.SYSFILES values (2, 'b_app_log', '/d/b_app.ldf', 5120, 2560)",
                "insert into SYS.DATABASE_FILES values (2, 'b_app_log', 'LOG', 5120)",
                "insert into DBO.BACKUPSET values (1, 'D', GETDATE(), 'b_app')", "insert into DBO.BACKUPMEDIAFAMILY values (1)",
                "insert into SYS.SCHEMAS values (1, 'dbo')", "insert into SYS.TABLES values (300, 'b_big', 1, 0)", "insert into SYS.INDEXES values (300, 1)",
                "insert into SYS.PARTITIONS values (1, 300, 1, 10)", "insert into SYS.ALLOCATION_UNITS values (1, 196608)")
                + ";DatabaseName=b_app";
        jdbcTemplate.update("delete from sqlserver_data where sqlserver_name='b_mss'");
        setting("b_mss", "sqlserver", url, "monitor", 1);

        new DbMonitorRule().process();
        Map<String, Object> sessions = rows("sqlserver_data", "sqlserver_name", "b_mss").stream().filter(row -> row.get("session_count") != null).findFirst().get();
        assertEquals("b_app", sessions.get("name"));
        assertEquals("2", sessions.get("session_count"));

        assertEquals("1", sqlServerEntry("getSqlServerDBBackWarings").get("back"));
        assertEquals("20.0", sqlServerEntry("getSqlServerLogNumWarings").get("lognum"));
        Map<?, ?> big = sqlServerEntry("getSqlServerBigTableWarings");
        assertEquals("b_big", big.get("tableName"));
        assertEquals("2", big.get("sizegb"));
    }

    private Map<?, ?> sqlServerEntry(String list) {
        List<?> warnings = (List<?>) rest.postForObject("/" + list + ".json", Map.of(), JsonResponse.class).getData();
        Map<?, ?> warning = (Map<?, ?>) warnings.stream().filter(w -> "b_mss".equals(((Map<?, ?>) w).get("sqlserverName"))).findFirst().get();
        return (Map<?, ?>) ((List<?>) warning.get("sqlServerDataDTOS")).get(0);
    }

    @Test
    void unreachableServersAreMarkedAndLeftOutOfWarningLists() {
        setting("b_dm_down", "dm", "jdbc:dm://127.0.0.1:1", "x", 1);
        setting("b_st_down", "st", "jdbc:oscar://127.0.0.1:1/x", "x", 1);
        setting("b_ora_down", "oracle", "jdbc:oracle:thin:@127.0.0.1:1:x", "x", 1);
        setting("b_mss_down", "sqlserver", "jdbc:sqlserver://127.0.0.1:1;databaseName=x;loginTimeout=1", "x", 1);

        new DbMonitorRule().process();

        for (String dbName : List.of("b_dm_down", "b_st_down", "b_ora_down", "b_mss_down")) {
            assertEquals(0, isNow(dbName), dbName);
        }
        for (String list : List.of("getOracleTableWarings", "getOracleUsedPercentWarings", "getOracleTableTopWarings",
                "getSqlServerDBBackWarings", "getSqlServerLogNumWarings", "getSqlServerBigTableWarings")) {
            JsonResponse response = rest.postForObject("/" + list + ".json", Map.of(), JsonResponse.class);
            assertTrue(response.isSuccess(), list);
            assertTrue(((List<?>) response.getData()).stream().noneMatch(w -> w.toString().contains("_down")), list);
        }
        JsonResponse analyzed = rest.postForObject("/checkDMAnalyzed.json", Map.of("day", 7), JsonResponse.class);
        assertEquals(Map.of(), analyzed.getData());
    }
}
