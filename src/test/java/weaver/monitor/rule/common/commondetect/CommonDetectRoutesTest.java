package weaver.monitor.rule.common.commondetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import stub.robot.RobotAgent;
import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.commondetect.config.DatabaseQueryConfigLoader;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CommonDetectRoutesTest {
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Object post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return res.getData();
    }

    private static void pg(String db, String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection(PG + db, "monitor", "monitor"); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * 公共库为 PostgreSQL：库用户有同名模式、搜索路径以用户开头、9 个类型转换 → 通过；搜索路径改为 public → 不通过
     */
    @Test
    void postgresParameterCheck() throws Exception {
        pg("postgres", "DROP DATABASE IF EXISTS f_pgdb", "DROP ROLE IF EXISTS f_pguser",
                "CREATE ROLE f_pguser LOGIN PASSWORD 'f_pg'", "CREATE DATABASE f_pgdb OWNER f_pguser ENCODING 'UTF8' TEMPLATE template0",
                "ALTER ROLE f_pguser SET search_path = f_pguser, public");
        StringBuilder casts = new StringBuilder();
        for (String from : new String[]{"bpchar", "text", "varchar"}) {
            for (String to : new String[]{"integer", "numeric", "double precision"}) {
                casts.append("CREATE CAST (").append(from).append(" AS ").append(to).append(") WITH INOUT AS IMPLICIT;");
            }
        }
        pg("f_pgdb", "CREATE SCHEMA f_pguser AUTHORIZATION f_pguser", casts.toString());
        File queries = new File(ConfigPath.CONFIG_PATH, "databaseQuery/postgresql.properties");
        queries.getParentFile().mkdirs();
        Files.write(queries.toPath(), String.join("\n",
                "postgres.check.dbEncoding=select pg_encoding_to_char(encoding) as db_encoding from pg_database where datname = current_database()",
                "postgres.check.dbEncoding.required=UTF8",
                "postgres.check.args=CREATE OR REPLACE FUNCTION POSTGRES_CHECK_ARGS() RETURNS TABLE (args_name varchar(50), args_status int, args_note varchar(500)) AS $$ "
                        + "SELECT 'max_connections'::varchar, CASE WHEN current_setting('max_connections')::int >= 20 THEN 0 ELSE 1 END, 'max_connections >= 20'::varchar $$ LANGUAGE sql",
                "postgres.check.args.query=select *from POSTGRES_CHECK_ARGS()").getBytes(StandardCharsets.UTF_8));
        DatabaseQueryConfigLoader.clearCache("postgresql");
        CommonDbConfig.use(jdbcTemplate, PG + "f_pgdb", "f_pguser", "f_pg", "org.postgresql.Driver");
        try {
            Map<?, ?> ok = (Map<?, ?>) post("databaseDetect.json", Map.of());
            assertEquals("数据库校验通过！", ok.get("message"), ok.toString());
            pg("postgres", "ALTER ROLE f_pguser SET search_path = public");
            Map<?, ?> bad = (Map<?, ?>) post("databaseDetect.json", Map.of());
            assertFalse((Boolean) bad.get("success"));
            List<?> errors = (List<?>) ((Map<?, ?>) bad.get("data")).get("error");
            assertTrue(errors.stream().anyMatch(e -> String.valueOf(e).contains("确认当前用户的搜索路径")), errors.toString());
            // 汇总检测：结果进缓存，供中间件授权页读取
            Map<?, ?> cache = (Map<?, ?>) post("allDetect.json", Map.of());
            assertTrue(((List<?>) cache.get("error")).stream().anyMatch(e -> String.valueOf(e).contains("确认当前用户的搜索路径")), cache.toString());

            // 检测失败结果：按“类型,概要,详情”拆开，取出数据库标识，渲染成页面展示的 HTML
            Map<?, ?> failed = (Map<?, ?>) post("buildPublicDetectFailedResult.json", Map.of("message", "x", "errorList", List.of("数据库,字符集,h1:5432/db1:bad")));
            Map<?, ?> item = (Map<?, ?>) ((List<?>) failed.get("commonDetectItems")).get(0);
            assertEquals("h1:5432/db1", item.get("database"));
            assertEquals("字符集", item.get("sketch"));
            assertEquals("PG", failed.get("commonDetectDbType"));
            assertTrue(String.valueOf(failed.get("message")).contains("<"), String.valueOf(failed.get("message")));
        } finally {
            CommonDbConfig.clear(jdbcTemplate);
        }
    }

    /**
     * 公共库为 MariaDB：全局时区与机器时区不同、地址没有 serverTimezone → 两项问题；一致后没有问题
     */
    @Test
    void timezoneAgainstDatabase() throws Exception {
        String mysql = "jdbc:mysql://127.0.0.1:3306/";
        try {
            mariadb("CREATE DATABASE IF NOT EXISTS f_tzdb", "SET GLOBAL time_zone = '+08:00'");
            CommonDbConfig.use(jdbcTemplate, mysql + "f_tzdb", "monitor", "monitor", "com.mysql.cj.jdbc.Driver");
            List<Map<?, ?>> issues = (List<Map<?, ?>>) post("timezoneDet.json", Map.of());
            assertTrue(issues.stream().anyMatch(i -> "127.0.0.1".equals(i.get("ip"))
                    && String.valueOf(i.get("msg")).contains("数据库时区与基准时区不一致")), issues.toString());
            assertTrue(issues.stream().anyMatch(i -> String.valueOf(i.get("msg")).contains("缺少 serverTimezone")), issues.toString());

            mariadb("SET GLOBAL time_zone = 'SYSTEM'");
            CommonDbConfig.use(jdbcTemplate, mysql + "f_tzdb?serverTimezone=UTC", "monitor", "monitor", "com.mysql.cj.jdbc.Driver");
            issues = (List<Map<?, ?>>) post("timezoneDet.json", Map.of());
            assertTrue(issues.stream().noneMatch(i -> "127.0.0.1".equals(i.get("ip")) || String.valueOf(i.get("msg")).contains("serverTimezone")),
                    issues.toString());
        } finally {
            CommonDbConfig.clear(jdbcTemplate);
            mariadb("SET GLOBAL time_zone = 'SYSTEM'");
        }
    }

    /**
     * 另两台机器（代理为代理替身，SSH 为本机 sshd）：127.0.0.13 账号正确，逐项检测后没有 SSH 异常；127.0.0.14 密码错误 → SSH 连接异常
     */
    @Test
    void serverMachinesOverSsh() throws Exception {
        File hosts = new File(RuntimeUtil.getAnsibleConfPath(), "connection_hosts");
        String before = hosts.isFile() ? new String(Files.readAllBytes(hosts.toPath()), StandardCharsets.UTF_8) : "";
        // 主节点安装目录下有代理程序目录（否则视为容器数字员工，跳过检测）
        File robot = new File(RuntimeUtil.getMonitorPath(), "e-monitor-robot");
        boolean robotMade = robot.mkdirs();
        List<RobotAgent> agents = new java.util.ArrayList<>();
        // 其他机器（别的测试登记的）暂时停用
        List<String> others = jdbcTemplate.queryForList("select id from machine_info where enable='1' and id<>?", String.class,
                MachineInfoManager.getInstance().getLocalMachine().getId());
        others.forEach(id -> jdbcTemplate.update("update machine_info set enable='0' where id=?", id));
        try {
            for (String[] m : new String[][]{{"f_ssh3", "127.0.0.13", "monitor"}, {"f_ssh4", "127.0.0.14", "wrong"}}) {
                File agentRoot = new File(RuntimeUtil.E_MONITOR_ROOT_PATH, m[0]);
                agents.add(RobotAgent.start(m[1], 17079, "f_code", agentRoot.getPath()));
                jdbcTemplate.update("insert into machine_info (id,machine_name,machine_type,ip,monitor_dir,sort_order,enable) values (?,?,'Linux',?,?,91,'1')",
                        m[0], m[0], m[1], agentRoot.getPath());
                jdbcTemplate.update("insert into monitoragent (ID,ip,port,code,monitorstatus,agenttype,alias,machine_id) values (?,?,'17079','f_code',1,'e10',?,?)",
                        m[0], m[1], m[0], m[0]);
                Files.write(hosts.toPath(), (m[1] + " ansible_host=" + m[1] + " ansible_user='monitor' ansible_port='22' ansible_ssh_pass='" + m[2] + "'\n")
                        .getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            }
            Map<?, ?> res = (Map<?, ?>) post("serverMachineDetect.json", Map.of());
            List<?> warnings = (List<?>) ((Map<?, ?>) res.get("data")).get("warning");
            assertTrue(warnings.contains("服务器,127.0.0.14服务器SSH连接异常,127.0.0.14:SSH连接异常"), warnings.toString());
            assertTrue(warnings.stream().noneMatch(w -> String.valueOf(w).contains("127.0.0.13服务器SSH")), warnings.toString());
        } finally {
            jdbcTemplate.update("delete from machine_info where id in ('f_ssh3','f_ssh4')");
            jdbcTemplate.update("delete from monitoragent where ID in ('f_ssh3','f_ssh4')");
            Files.write(hosts.toPath(), before.getBytes(StandardCharsets.UTF_8));
            if (robotMade) {
                robot.delete();
            }
            agents.forEach(RobotAgent::stop);
            others.forEach(id -> jdbcTemplate.update("update machine_info set enable='1' where id=?", id));
        }
    }

    private static void mariadb(String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "monitor", "monitor"); Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }
}
