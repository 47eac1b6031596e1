package weaver.monitor.rule.common.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

import com.alibaba.fastjson.JSONObject;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.MidType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cluster.PageMessages;
import weaver.monitor.rule.common.cluster.RobotAgentFixture;
import weaver.monitor.rule.common.middleware.MiddlewareContext;

/**
 * Services on the master: a small Java web service with bin/startup.sh and shutdown.sh (two nodes of e_web), the real
 * nginx, a copy of redis; one more service on the agent's machine.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BusRoutesTest {
    private static final String MASTER = "4a2d64d6-458d-4b37-98fd-045fd4ad22a5";
    private static final int PORT_A = 18091;
    private static final int PORT_B = 18092;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @LocalServerPort
    int port;

    private final File base = new File(RuntimeUtil.getMonitorPath(), "e_bus").getAbsoluteFile();

    @BeforeEach
    void services() throws Exception {
        service("e_web_a", PORT_A);
        service("e_web_b", PORT_B);
    }

    private JsonResponse post(String operation, Map<String, ?> params) {
        return rest.postForObject("/" + operation, params, JsonResponse.class);
    }

    private int status(String id) {
        JsonResponse res = post("getStatus.json", Map.of("id", id));
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return ((Map<?, ?>) res.getData()).get("serverstatus") instanceof Integer i ? i : -9;
    }

    private String masterIp() {
        return MachineInfoManager.getInstance().getLocalMachine().getIp();
    }

    /**
     * A node of e_web: a Java web service answering every path with {"status":"finish"}, started from its directory
     */
    private void service(String id, int servicePort) throws Exception {
        File dir = new File(base, id);
        if (!dir.isDirectory()) {
            new File(dir, "bin").mkdirs();
            new File(dir, "webapps/ROOT/WEB-INF/lib").mkdirs();
            new File(dir, "webapps/ROOT/WEB-INF/lib/weaver-framework-common-base-2.40.0.RELEASE.jar").createNewFile();
            write(new File(dir, "EService.java"), "import com.sun.net.httpserver.HttpServer;\n"
                    + "public class EService { public static void main(String[] a) throws Exception {\n"
                    + "  HttpServer s = HttpServer.create(new java.net.InetSocketAddress(Integer.getInteger(\"server.port\")), 10);\n"
                    + "  s.createContext(\"/\", x -> { byte[] b = \"{\\\"status\\\":\\\"finish\\\"}\".getBytes();"
                    + " x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });\n"
                    + "  s.start(); } }\n");
            write(new File(dir, "bin/startup.sh"), "#!/bin/sh\ncd \"$(dirname \"$0\")/..\"\n"
                    + "nohup java -Dserver.port=" + servicePort + " EService.java > out.log 2>&1 &\necho $! > service.pid\n");
            write(new File(dir, "bin/shutdown.sh"), "#!/bin/sh\ncd \"$(dirname \"$0\")/..\"\nkill $(cat service.pid)\n");
            new File(dir, "bin/startup.sh").setExecutable(true);
            new File(dir, "bin/shutdown.sh").setExecutable(true);
        }
        write(new File(dir, "application.properties"), "spring.application.name=e_web\nserver.port=" + servicePort + "\n");
        insertServer(id, "e_web", "E10_MICRO", servicePort, dir.getPath(), MASTER, "springboot");
        // its install record: the scan keeps the id of the record installed at the same address and path
        jdbcTemplate.update("delete from server_machine where id=?", id);
        jdbcTemplate.update("insert into server_machine (id,server_type,server_name,machine_id,status,deleted,server_port,install_path,enable)"
                + " values (?,'E10_MICRO','e_web',?,4,0,?,?,1)", id, MASTER, String.valueOf(servicePort), dir.getPath());
    }

    private void insertServer(String id, String name, String type, int servicePort, String dir, String machineId, String scanGroup) {
        jdbcTemplate.update("delete from server_info where id=?", id);
        jdbcTemplate.update("insert into server_info (id,machine_id,server_name,show_name,server_type,server_port,install_path,root_dir,server_dir,"
                        + "scan_group_name,start_server_sh,stop_server_sh,ENABLE,server_status) values (?,?,?,?,?,?,?,?,?,?,?,?,'1',1)",
                id, machineId, name, name, type, String.valueOf(servicePort), dir, dir, dir, scanGroup,
                scanGroup == null ? null : dir + "/bin/startup.sh", scanGroup == null ? null : dir + "/bin/shutdown.sh");
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The real nginx (process under /usr/sbin, port 80) is up on the master, and seen the same through the agent
     */
    @Test
    void statusProbe() throws Exception {
        RobotAgentFixture.start(jdbcTemplate);
        insertServer("e_nginx_m", "nginx", "around_server", 80, "/usr/sbin", MASTER, null);
        insertServer("e_nginx_r", "nginx", "around_server", 80, "/usr/sbin", RobotAgentFixture.MACHINE_ID, null);
        try {
            assertEquals(6, status("e_nginx_m"));
            assertEquals(6, status("e_nginx_r"));
            insertServer("e_nginx_r", "nginx", "around_server", 80, "/e_nowhere", RobotAgentFixture.MACHINE_ID, null);
            assertEquals(1, status("e_nginx_r"));
        } finally {
            jdbcTemplate.update("delete from server_info where id in ('e_nginx_m','e_nginx_r')");
        }
    }

    /**
     * Start runs the service's start script (pushed as 3, then 6) and records a start event; stop brings it to 1
     */
    @Test
    void startAndStop() throws Exception {
        int events = jdbcTemplate.queryForObject("select count(*) from event_server where server_id='e_web_a'", Integer.class);
        try (PageMessages page = new PageMessages(port, "SystemMaintenance_e10")) {
            JsonResponse start = post("startserver.json", Map.of("id", "e_web_a"));
            assertEquals(true, start.getData(), String.valueOf(start.getData()));
            assertNotNull(page.await(m -> "e_web_a".equals(m.getString("id")) && m.getIntValue("serverstatus") == 3, 10));
            assertNotNull(page.await(m -> "e_web_a".equals(m.getString("id")) && m.getIntValue("serverstatus") == 6, 10));
        }
        assertEquals(6, status("e_web_a"));
        assertEquals(events + 1, jdbcTemplate.queryForObject("select count(*) from event_server where server_id='e_web_a'", Integer.class));
        assertEquals(true, post("stopserver.json", Map.of("id", "e_web_a")).getData());
        assertEquals(1, status("e_web_a"));
    }

    /**
     * A registered redis that is down stops an E10 service from starting (status 7); with its check off the start goes on
     */
    @Test
    void startGate() throws Exception {
        insertServer("e_redis_down", "redis", "around_server", 16390, base + "/e_no_redis", MASTER, null);
        try (PageMessages page = new PageMessages(port, "SystemMaintenance_e10")) {
            JsonResponse refused = post("startserver.json", Map.of("id", "e_web_b"));
            assertFalse(refused.isSuccess());
            assertTrue(String.valueOf(refused.getData()).contains("请先启动【周边服务>redis服务】"), String.valueOf(refused.getData()));
            assertNotNull(page.await(m -> "e_web_b".equals(m.getString("id")) && m.getIntValue("serverstatus") == 7, 10));
            SystemSetting.setProperty("start.server.check.redis", "0");
            assertEquals(true, post("startserver.json", Map.of("id", "e_web_b")).getData());
        } finally {
            jdbcTemplate.update("delete from server_info where id='e_redis_down'");
            jdbcTemplate.update("delete from monitor_system_settings where set_name='start.server.check.redis'");
            post("stopserver.json", Map.of("id", "e_web_b"));
        }
    }

    /**
     * Under an XC middleware, an E10 service does not start while its machine has no readable micro-service licence
     */
    @Test
    void xcStartNeedsMicroLicence() {
        MidType midType = PlatformConfigHelper.midTypeEnum;
        // 中间件上下文按启动时的中间件（Tomcat）建立，此后才切换
        MiddlewareContext.getMiddlewarebymidtype(midType);
        PlatformConfigHelper.midTypeEnum = MidType.PAS;
        try {
            JsonResponse refused = post("startserver.json", Map.of("id", "e_web_b"));
            assertFalse(refused.isSuccess());
            assertTrue(String.valueOf(refused.getData()).contains("未找到微服务授权"), String.valueOf(refused.getData()));
        } finally {
            PlatformConfigHelper.midTypeEnum = midType;
        }
    }

    /**
     * In a standalone install, stopping one of two nodes takes it out of the nginx upstream (backup kept); starting
     * it again puts it back
     */
    @Test
    void nginxTrafficSwitch() throws Exception {
        File nginxDir = new File(base, "e_nginx");
        File conf = new File(nginxDir, "conf.d/e10.conf");
        String a = masterIp() + ":" + PORT_A;
        String b = masterIp() + ":" + PORT_B;
        write(conf, "upstream e_web {\n    server " + a + ";\n    server " + b + ";\n}\n");
        insertServer("e_nginx", "nginx", "around_server", 80, nginxDir.getPath(), MASTER, null);
        jdbcTemplate.update("insert into server_install_task (task_id,install_type,deploy,status,deleted,create_time) values ('e_task','normal','standalone',4,0,now())");
        try {
            assertEquals(true, post("startserver.json", Map.of("id", "e_web_a")).getData());
            assertEquals(true, post("stopserver.json", Map.of("id", "e_web_a")).getData());
            String offline = FileUtils.readFileToString(conf, StandardCharsets.UTF_8);
            assertFalse(offline.contains(a), offline);
            assertTrue(offline.contains(b), offline);
            assertTrue(new File(RuntimeUtil.getWebAppRootPath(), "configTmp/nginxConf/e10.conf").isFile());

            assertEquals(true, post("startserver.json", Map.of("id", "e_web_a")).getData());
            assertTrue(FileUtils.readFileToString(conf, StandardCharsets.UTF_8).contains(a));
        } finally {
            jdbcTemplate.update("delete from server_install_task where task_id='e_task'");
            jdbcTemplate.update("delete from server_info where id='e_nginx'");
            post("stopserver.json", Map.of("id", "e_web_a"));
        }
    }

    /**
     * Delete puts the service in the bin with a log row of the requesting user; cancel takes both back; redis is refused
     */
    @Test
    void deletedServiceBin() {
        jdbcTemplate.update("delete from server_deleted where id='e_web_b'");
        assertEquals(true, post("deleteServer.json", Map.of("serverId", "e_web_b")).getData());
        assertEquals(1, jdbcTemplate.queryForObject("select deleted from server_machine where id='e_web_b'", Integer.class));
        assertEquals("anonymous", jdbcTemplate.queryForObject("select operation_user from server_deleted where id='e_web_b'", String.class));
        JSONObject bin = new JSONObject((Map<String, Object>) post("selectDeleteServer.json", Map.of("currentPage", 1, "pageSize", 10, "searchInput", "e_web")).getData());
        assertTrue(bin.getJSONArray("records").toJSONString().contains("e_web_b"), bin.toJSONString());

        assertEquals(true, post("cancelDeleteServer.json", Map.of("serverId", "e_web_b")).getData());
        assertEquals(0, jdbcTemplate.queryForObject("select deleted from server_machine where id='e_web_b'", Integer.class));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from server_deleted where id='e_web_b'", Integer.class));

        insertServer("e_redis_keep", "redis", "around_server", 16391, "/e_redis", MASTER, null);
        try {
            JsonResponse refused = post("deleteServer.json", Map.of("serverId", "e_redis_keep"));
            assertFalse(refused.isSuccess());
            assertTrue(String.valueOf(refused.getData()).contains("暂不允许删除"));
        } finally {
            jdbcTemplate.update("delete from server_info where id='e_redis_keep'");
        }
    }

    private static int docker(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "docker";
        System.arraycopy(args, 0, command, 1, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /**
     * A docker-run ecode-ide whose container runs but does not answer is 5; stopping it stops the container (1)
     */
    @Test
    void dockerService() throws Exception {
        File context = new File(base, "e_image");
        write(new File(context, "Dockerfile"), "FROM scratch\n");
        assertEquals(0, docker("build", "-t", "e_ide:1", context.getPath()));
        docker("rm", "-f", "ecode_ide");
        assertEquals(0, docker("run", "-d", "--name", "ecode_ide", "e_ide:1"));
        insertServer("e_ide", "ecode-ide", "E10_MICRO", 18093, base + "/e_ide", MASTER, null);
        try {
            assertEquals(5, status("e_ide"));
            assertEquals(true, post("stopserver.json", Map.of("id", "e_ide")).getData());
            assertEquals(1, status("e_ide"));
        } finally {
            jdbcTemplate.update("delete from server_info where id='e_ide'");
            docker("rm", "-f", "ecode_ide");
        }
    }

    /**
     * A service taken offline in the registry centre, with the dubbo port its process was started with; a gateway is refused
     */
    @Test
    void registryOffline() throws Exception {
        File dir = new File(base, "e_dubbo");
        write(new File(dir, "ESleep.java"), "public class ESleep { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
        Process service = new ProcessBuilder("java", "-Ddubbo.protocol.port=20991", new File(dir, "ESleep.java").getPath()).start();
        int servicePort = 20000 + (int) (System.nanoTime() % 10000);
        Map<String, Object> request = Map.of("ip", "10.9.9.9", "port", servicePort, "installPath", dir.getPath(), "serverName", "e_dubbo", "isMasterNode", true);
        try {
            Thread.sleep(1000);
            assertEquals(true, post("getTemporaryUpDown.json", request).getData());
            assertEquals(true, post("temporaryUpDown.json", request).getData());
            assertEquals(false, post("getTemporaryUpDown.json", request).getData());
            String routes = FileUtils.readFileToString(new File(System.getProperty("registrycenter.dir", RuntimeUtil.E_MONITOR_ROOT_PATH),
                    "registrycenter-offline-routes.properties"), StandardCharsets.UTF_8);
            assertTrue(routes.contains("10.9.9.9\\:" + servicePort + "={dubbo.protocols.dubbo.port\\=20991}"), routes);
            JsonResponse gateway = post("temporaryUpDown.json", Map.of("ip", "10.9.9.9", "port", servicePort, "installPath", dir.getPath(),
                    "serverName", "weaver-gateway", "isMasterNode", true));
            assertFalse(gateway.isSuccess());
        } finally {
            service.destroy();
        }
    }

    /**
     * A MariaDB instance of its own (start_mysql.sh / stop_mysql.sh beside its data): stopped it is 100, started 600
     */
    @Test
    void mysqlControl() throws Exception {
        File dir = new File(base, "e_mysql");
        if (!new File(dir, "data/mysql").isDirectory()) {
            dir.mkdirs();
            Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dir + "/data", "--user=root",
                    "--auth-root-authentication-method=normal").redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
            assertEquals(0, install.waitFor());
        }
        write(new File(dir, "start_mysql.sh"), "#!/bin/sh\nD=$(cd \"$(dirname \"$0\")\"; pwd)\nnohup mariadbd --no-defaults --datadir=$D/data"
                + " --port=13306 --bind-address=127.0.0.1 --socket=$D/mysql.sock --pid-file=$D/mysql.pid --user=root > $D/err.log 2>&1 &\n");
        write(new File(dir, "stop_mysql.sh"), "#!/bin/sh\nD=$(cd \"$(dirname \"$0\")\"; pwd)\nkill $(cat $D/mysql.pid)\n");
        new File(dir, "start_mysql.sh").setExecutable(true);
        new File(dir, "stop_mysql.sh").setExecutable(true);
        jdbcTemplate.update("delete from server_info_database where id=9901");
        jdbcTemplate.update("insert into server_info_database (id,machine_id,server_dir,server_name,show_name,serverport,serverstatus,db_type,"
                + "same_with_monitor_db,enable) values (9901,?,?,'e_mysql','e_mysql','13306',100,'mysql',false,1)", MASTER, dir.getPath());
        try {
            assertEquals(true, post("startDbServer.json", Map.of("id", "9901")).getData());
            assertEquals(600, ((Map<?, ?>) post("getDbServerStatus.json", Map.of("id", "9901")).getData()).get("serverstatus"));
            assertEquals(true, post("stopDbServer.json", Map.of("id", "9901")).getData());
            assertEquals(100, ((Map<?, ?>) post("getDbServerStatus.json", Map.of("id", "9901")).getData()).get("serverstatus"));
        } finally {
            jdbcTemplate.update("delete from server_info_database where id=9901");
        }
    }

    /**
     * A redis that is up gives its password from &lt;dir&gt;/&lt;port&gt;.conf
     */
    @Test
    void redisConnection() throws Exception {
        File dir = new File(base, "e_redis");
        new File(dir, "bin").mkdirs();
        File server = new File(dir, "bin/redis-server");
        if (!server.exists()) {
            Files.copy(new File("/usr/bin/redis-server").toPath(), server.toPath());
            server.setExecutable(true);
        }
        write(new File(dir, "16379.conf"), "port 16379\n# requirepass old\nrequirepass abc\n");
        Process redis = new ProcessBuilder(server.getPath(), "--port", "16379", "--protected-mode", "no", "--dir", dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        insertServer("e_redis_up", "redis", "around_server", 16379, dir.getPath(), MASTER, null);
        try {
            Thread.sleep(1000);
            Object clients = post("getRedisClientInfo.json", Map.of()).getData();
            assertTrue(String.valueOf(clients).contains("password=abc") || String.valueOf(clients).contains("\"password\":\"abc\""), String.valueOf(clients));
        } finally {
            jdbcTemplate.update("delete from server_info where id='e_redis_up'");
            redis.destroy();
        }
    }
}
