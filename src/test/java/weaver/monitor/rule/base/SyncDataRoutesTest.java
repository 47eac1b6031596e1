package weaver.monitor.rule.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import weaver.monitor.controller.JsonResponse;

/**
 * Table sync between two MariaDB databases (a_sync_src, a_sync_tgt) and two PostgreSQL databases.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class SyncDataRoutesTest {
    static final String MY = "jdbc:mariadb://127.0.0.1:3306/";
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    static JdbcTemplate src;
    static JdbcTemplate tgt;

    @Autowired
    TestRestTemplate rest;

    @BeforeAll
    static void databases() {
        JdbcTemplate server = jdbc(MY);
        JdbcTemplate pg = jdbc(PG + "postgres");
        for (String db : new String[]{"a_sync_src", "a_sync_tgt"}) {
            server.execute("DROP DATABASE IF EXISTS " + db);
            server.execute("CREATE DATABASE " + db);
            pg.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
            pg.execute("CREATE DATABASE " + db);
            // the sync reads PostgreSQL tables of the schema named like their owner
            jdbc(PG + db).execute("CREATE SCHEMA monitor");
        }
        src = jdbc(MY + "a_sync_src");
        tgt = jdbc(MY + "a_sync_tgt");
    }

    static JdbcTemplate jdbc(String url) {
        return new JdbcTemplate(new DriverManagerDataSource(url, "monitor", "monitor"));
    }

    static Map<String, Object> mysql(String db) {
        return Map.of("url", MY + db, "username", "monitor", "password", "monitor", "datasourceName", db, "dbType", "MYSQL");
    }

    JsonResponse post(String operation, Map<String, Object> body) {
        return rest.postForObject("/" + operation, body, JsonResponse.class);
    }

    Map<String, Object> task(String table, Map<String, Object> config) {
        Map<String, Object> body = new HashMap<>();
        body.put("syncDataConfig", config);
        body.put("srcDataSourceInfo", mysql("a_sync_src"));
        body.put("targetDataSourceInfo", mysql("a_sync_tgt"));
        body.put("dbType", "MYSQL");
        body.put("tables", List.of(table));
        return body;
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsTableMetadata() {
        src.execute("CREATE TABLE META (id int primary key, name varchar(50) default 'x')");
        src.execute("INSERT INTO META VALUES (1,'a'),(2,'b'),(3,'c')");
        Map<String, Object> body = Map.of("dataSourceInfo", mysql("a_sync_src"), "tableName", "META");

        List<Map<String, Object>> columns = (List<Map<String, Object>>) post("getTableStruValue.json", body).getData();
        assertEquals(2, columns.size());
        assertEquals("PRI", columns.get(0).get("kye"));
        assertEquals("varchar(50)", columns.get(1).get("type"));
        assertEquals("x", columns.get(1).get("defauleValue"));
        assertEquals(3, post("getTableCount.json", body).getData());
        assertTrue(((List<String>) post("getAllTableNames.json", body).getData()).contains("META"));

        JsonResponse rejected = post("getTableStruValue.json", Map.of("dataSourceInfo", mysql("a_sync_src"), "tableName", "META;drop"));
        assertFalse(rejected.isSuccess());
    }

    @Test
    void createTaskCopiesStructureIndexAndTrigger() {
        src.execute("CREATE TABLE TASK (id int primary key, n int, KEY idx_n (n))");
        src.execute("CREATE TRIGGER trg_task BEFORE INSERT ON TASK FOR EACH ROW SET NEW.n = IFNULL(NEW.n, 0)");

        JsonResponse created = post("createTask.json", task("TASK", Map.of("term", 1)));

        assertEquals(1, ((Map<?, ?>) created.getData()).get("enable"));
        assertEquals(List.of("id", "n"), tgt.queryForList("SELECT column_name FROM information_schema.columns"
                + " WHERE table_schema='a_sync_tgt' AND table_name='TASK' ORDER BY ordinal_position", String.class));
        assertEquals(1, tgt.queryForList("SHOW INDEX FROM TASK WHERE Key_name='idx_n'").size());
        assertEquals(1, tgt.queryForList("SELECT * FROM information_schema.triggers WHERE trigger_schema='a_sync_tgt'"
                + " AND event_object_table='TASK'").size());
    }

    @Test
    void createTaskKeepsUniqueIndexUnique() {
        src.execute("CREATE TABLE UNIQ (id int primary key, code varchar(10), UNIQUE KEY uk_code (code))");

        post("createTask.json", task("UNIQ", Map.of("term", 1)));

        assertEquals(0, tgt.queryForObject("SELECT non_unique FROM information_schema.statistics"
                + " WHERE table_schema='a_sync_tgt' AND table_name='UNIQ' AND index_name='uk_code'", Integer.class));
    }

    @Test
    void createTaskAlignsExistingTargetTable() {
        src.execute("CREATE TABLE ALIGN (id int primary key, name varchar(50), n int)");
        tgt.execute("CREATE TABLE ALIGN (id int primary key, name varchar(10), old int)");

        post("createTask.json", task("ALIGN", Map.of("term", 1)));

        assertEquals(List.of("id:int(11)", "name:varchar(50)", "n:int(11)"), tgt.queryForList("SELECT concat(column_name,':',column_type)"
                + " FROM information_schema.columns WHERE table_schema='a_sync_tgt' AND table_name='ALIGN' ORDER BY ordinal_position", String.class));
    }

    @Test
    void startTaskCopiesRowsPageByPage(CapturedOutput output) {
        src.execute("CREATE TABLE ROWS2 (id int primary key, name varchar(20))");
        src.execute("INSERT INTO ROWS2 SELECT seq, concat('n', seq) FROM seq_1_to_2500");

        assertTrue(post("startTask.json", task("ROWS2", Map.of("term", 2, "limitSelectSize", 1000))).isSuccess());

        assertEquals(2500, tgt.queryForObject("SELECT count(*) FROM ROWS2", Integer.class));
        assertTrue(output.getOut().contains("执行同步表[ROWS2]结果:成功"));
    }

    @Test
    void startTaskByFieldValuesAndCustomSql() {
        src.execute("CREATE TABLE SEL (id int primary key, tag varchar(10))");
        src.execute("INSERT INTO SEL VALUES (1,'a'),(2,'b'),(3,'c')");

        post("startTask.json", task("SEL", Map.of("term", 3, "customFieldName", "tag", "customFieldValuesString", "'a','b'", "non", true)));
        assertEquals(List.of("c"), tgt.queryForList("SELECT tag FROM SEL", String.class));

        post("startTask.json", task("SEL", Map.of("term", 4, "customSql", "SELECT * FROM SEL WHERE id IN (%s)", "customFieldValuesString", "'1','2'")));
        assertEquals(List.of("a", "b", "c"), tgt.queryForList("SELECT tag FROM SEL ORDER BY id", String.class));
    }

    @Test
    void rerunLogsPrimaryKeyConflict(CapturedOutput output) {
        src.execute("CREATE TABLE DUP (id int primary key, v varchar(10))");
        src.execute("INSERT INTO DUP VALUES (1,'a'),(2,'b')");
        Map<String, Object> body = task("DUP", Map.of("term", 2, "limitSelectSize", 1));
        post("startTask.json", body);
        tgt.update("UPDATE DUP SET v='changed' WHERE id=1");

        post("startTask.json", body);

        assertTrue(output.getOut().contains("主键冲突。新数据:[1, a],旧数据:[1, changed]"));
        assertEquals(2, tgt.queryForObject("SELECT count(*) FROM DUP", Integer.class));
    }

    @Test
    void postgresqlTableAndRowsAreCopied() {
        JdbcTemplate pgSrc = jdbc(PG + "a_sync_src");
        pgSrc.execute("CREATE TABLE pgt (id int primary key, name varchar(20))");
        pgSrc.execute("INSERT INTO pgt VALUES (1,'a'),(2,'b'),(3,'c')");
        Map<String, Object> body = new HashMap<>(task("pgt", Map.of("term", 1)));
        body.put("srcDataSourceInfo", Map.of("url", PG + "a_sync_src", "username", "monitor", "password", "monitor", "datasourceName", "monitor"));
        body.put("targetDataSourceInfo", Map.of("url", PG + "a_sync_tgt", "username", "monitor", "password", "monitor", "datasourceName", "monitor"));
        body.put("dbType", "POSTGRESQL");

        assertTrue(post("startTask.json", body).isSuccess());

        assertEquals(List.of("a", "b", "c"), jdbc(PG + "a_sync_tgt").queryForList("SELECT name FROM pgt ORDER BY id", String.class));
    }

    @Test
    void postgresqlExistingTargetColumnIsAligned() {
        jdbc(PG + "a_sync_src").execute("CREATE TABLE pgalign (id int primary key, name varchar(50))");
        JdbcTemplate pgTgt = jdbc(PG + "a_sync_tgt");
        pgTgt.execute("CREATE TABLE pgalign (id int primary key, name varchar(10))");
        Map<String, Object> body = new HashMap<>(task("pgalign", Map.of("term", 1)));
        body.put("srcDataSourceInfo", Map.of("url", PG + "a_sync_src", "username", "monitor", "password", "monitor", "datasourceName", "monitor"));
        body.put("targetDataSourceInfo", Map.of("url", PG + "a_sync_tgt", "username", "monitor", "password", "monitor", "datasourceName", "monitor"));
        body.put("dbType", "POSTGRESQL");

        post("createTask.json", body);

        assertEquals(50, pgTgt.queryForObject("SELECT character_maximum_length FROM information_schema.columns"
                + " WHERE table_name='pgalign' AND column_name='name'", Integer.class));
    }

    @Test
    @SuppressWarnings("unchecked")
    void generatesStructureSyncSql() {
        Map<String, Object> compare = Map.of(
                "lackOfTables", List.of(Map.of("tableName", "GEN", "columnInfos", List.of(Map.of("table", "GEN", "field", "id", "type", "int", "isNull", "NO", "kye", "PRI")))),
                "lackOfColumns", List.of(Map.of("table", "GEN", "field", "c", "type", "varchar(10)", "beforeField", "id")),
                "modifiedColumns", List.of(Map.of("table", "A", "field", "id", "type", "bigint", "kye", "PRI"),
                        Map.of("table", "B", "field", "id", "type", "int", "isNull", "NO", "defauleValue", "0", "kye", "PRI")),
                "addedColumns", List.of(Map.of("table", "GEN", "field", "d")));
        Map<String, Object> result = (Map<String, Object>) post("generationTableStructureSyncSql.json", Map.of("tableStructureCompareResult", compare,
                "srcDataSourceInfo", mysql("a_sync_src"), "targetDataSourceInfo", mysql("a_sync_tgt"))).getData();

        assertEquals("CREATE TABLE `GEN`  (`id` int NOT NULL PRIMARY KEY )", sql(result, "addTables").get("sql"));
        assertEquals(List.of("ALTER TABLE GEN ADD c varchar(10) AFTER id"), columnSqls(result, "addColumns", 0));
        assertEquals(List.of("ALTER TABLE GEN DROP d"), columnSqls(result, "dropColumns", 0));
        // each table's primary key is its own
        assertEquals(List.of("ALTER TABLE A MODIFY `id` bigint ", "ALTER TABLE `A` ADD PRIMARY KEY(id)"), columnSqls(result, "modifyColumns", 0));
        assertEquals(List.of("ALTER TABLE B MODIFY `id` int NOT NULL DEFAULT 0", "ALTER TABLE `B` ADD PRIMARY KEY(id)"), columnSqls(result, "modifyColumns", 1));

        // a PostgreSQL target gets its own syntax: the statements run there
        JdbcTemplate pgTgt = jdbc(PG + "a_sync_tgt");
        pgTgt.execute("CREATE TABLE pgmod (id int, name varchar(10))");
        Map<String, Object> pg = Map.of("url", PG + "a_sync_tgt", "username", "monitor", "password", "monitor", "datasourceName", "monitor", "dbType", "POSTGRESQL");
        compare = Map.of("lackOfTables", List.of(), "lackOfColumns", List.of(), "addedColumns", List.of(),
                "modifiedColumns", List.of(Map.of("table", "pgmod", "field", "id", "type", "int", "isNull", "NO", "kye", "PRI"),
                        Map.of("table", "pgmod", "field", "name", "type", "varchar(50)", "defauleValue", "x")));
        result = (Map<String, Object>) post("generationTableStructureSyncSql.json", Map.of("tableStructureCompareResult", compare,
                "srcDataSourceInfo", pg, "targetDataSourceInfo", pg)).getData();

        for (Map<String, Object> column : (List<Map<String, Object>>) sql(result, "modifyColumns").get("columnInfoSyncSqls")) {
            ((List<String>) column.get("sqls")).forEach(pgTgt::execute);
        }
        assertEquals(50, pgTgt.queryForObject("SELECT character_maximum_length FROM information_schema.columns"
                + " WHERE table_name='pgmod' AND column_name='name'", Integer.class));
        assertEquals(1, pgTgt.queryForObject("SELECT count(*) FROM information_schema.table_constraints"
                + " WHERE table_name='pgmod' AND constraint_type='PRIMARY KEY'", Integer.class));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sql(Map<String, Object> result, String kind) {
        return ((List<Map<String, Object>>) result.get(kind)).get(0);
    }

    @SuppressWarnings("unchecked")
    static List<String> columnSqls(Map<String, Object> result, String kind, int table) {
        Map<String, Object> group = ((List<Map<String, Object>>) result.get(kind)).get(table);
        return (List<String>) ((List<Map<String, Object>>) group.get("columnInfoSyncSqls")).get(0).get("sqls");
    }
}
