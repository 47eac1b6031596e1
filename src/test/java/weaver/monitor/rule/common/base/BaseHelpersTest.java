package weaver.monitor.rule.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.sun.net.httpserver.HttpServer;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.common.ActionType;
import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.base.helper.ServerlessRunScriptHelper;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.bus.complexOpe.ContainerServerAction;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BaseHelpersTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbcTemplate;

    private Map<?, ?> post(String operation, Map<String, ?> params) {
        JsonResponse res = rest.postForObject("/" + operation, params, JsonResponse.class);
        assertTrue(res.isSuccess(), String.valueOf(res.getData()));
        return (Map<?, ?>) res.getData();
    }

    /**
     * NFS：本机没有该路径的 NFS 挂载，fstab 中也没有时两项均为 0；写入 fstab 后自动挂载配置为 1，记录随之更新
     */
    @Test
    void nfsMountCheck() throws Exception {
        String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
        String fstab = FileUtils.readFileToString(new File("/etc/fstab"), StandardCharsets.UTF_8);
        String line = "1.2.3.4:/g_export /mnt/g_data nfs defaults 0 0";
        jdbcTemplate.update("delete from nfs_setting where local_path = '/mnt/g_data/files'");
        try {
            Map<?, ?> first = post("nfsCheck.json", Map.of("nfsLocalPath", "/mnt/g_data/files", "machineId", machineId));
            assertEquals(0, first.get("nfsStatus"));
            assertNull(first.get("nfsIp"));
            assertEquals(0, ((Map<?, ?>) first.get("checkAutoMountResult")).get("autoMountStatus"));

            rest.postForObject("/writeFstab.json", Map.of("machineId", machineId, "lineContent", line), JsonResponse.class);
            Map<?, ?> second = post("nfsCheck.json", Map.of("nfsLocalPath", "/mnt/g_data/files", "machineId", machineId));
            assertEquals(1, ((Map<?, ?>) second.get("checkAutoMountResult")).get("autoMountStatus"));
            Map<String, Object> row = jdbcTemplate.queryForMap("select status, auto_mount_status, line_content, enable from nfs_setting where local_path = '/mnt/g_data/files'");
            assertEquals(0, ((Number) row.get("status")).intValue());
            assertEquals(1, ((Number) row.get("auto_mount_status")).intValue());
            assertEquals(line, row.get("line_content"));
        } finally {
            FileUtils.writeStringToFile(new File("/etc/fstab"), fstab, StandardCharsets.UTF_8);
            jdbcTemplate.update("delete from nfs_setting where local_path = '/mnt/g_data/files'");
        }
    }

    /**
     * NFS：fstab 中对应的行已被注释掉时，自动挂载配置为 0
     */
    @Test
    void nfsCommentedFstabLineIsNotAutoMount() throws Exception {
        String machineId = MachineInfoManager.getInstance().getLocalMachine().getId();
        File etcFstab = new File("/etc/fstab");
        String fstab = FileUtils.readFileToString(etcFstab, StandardCharsets.UTF_8);
        jdbcTemplate.update("delete from nfs_setting where local_path = '/mnt/g_off/files'");
        try {
            FileUtils.writeStringToFile(etcFstab, fstab + "\n#1.2.3.4:/g_export /mnt/g_off nfs defaults 0 0\n", StandardCharsets.UTF_8);
            Map<?, ?> rs = post("nfsCheck.json", Map.of("nfsLocalPath", "/mnt/g_off/files", "machineId", machineId));
            assertEquals(0, ((Map<?, ?>) rs.get("checkAutoMountResult")).get("autoMountStatus"));
        } finally {
            FileUtils.writeStringToFile(etcFstab, fstab, StandardCharsets.UTF_8);
            jdbcTemplate.update("delete from nfs_setting where local_path = '/mnt/g_off/files'");
        }
    }

    /**
     * serverless 的 run.sh：运行中的容器按 docker inspect 读到的环境变量和挂载生成；已有的脚本不再改写
     */
    @Test
    void serverlessRunScript() throws Exception {
        File dir = new File(RuntimeUtil.getMonitorPath(), "g_serverless");
        File run = new File(dir, "run.sh");
        FileUtils.deleteQuietly(run);
        dir.mkdirs();
        HttpServer health = HttpServer.create(new InetSocketAddress(0), 0);
        health.createContext("/", x -> {
            byte[] body = "health".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        health.start();
        jdbcTemplate.update("delete from server_info where server_name = 'weaver-serverless'");
        // 两个服务动作类装入时各自生成一次脚本，先在没有 serverless 服务时装入
        ContainerServerAction.getInstance();
        jdbcTemplate.update("insert into server_info(id, machine_id, server_name, server_type, server_port, enable, server_status, server_dir) values('g_sl1', ?, 'weaver-serverless', 'E10_MICRO', ?, '1', 1, ?)",
                MachineInfoManager.getInstance().getLocalMachine().getId(), String.valueOf(health.getAddress().getPort()), dir.getPath());
        File image = new File(dir.getParentFile(), "g_serverless_image");
        FileUtils.writeStringToFile(new File(image, "Dockerfile"), "FROM scratch\n", StandardCharsets.UTF_8);
        docker("rm", "-f", "whisk-scheduler");
        try {
            docker("build", "-t", "whisk-scheduler:latest", image.getPath());
            docker("run", "-d", "--name", "whisk-scheduler", "-e", "G_ENV=1", "-e", "RUNTIMES_MANIFESTS_JAVA8_IMAGE=old", "-v", "/data/g_log:/opt/ws_scheduler", "whisk-scheduler:latest");
            ServerlessRunScriptHelper.genRun();
            String byInspect = FileUtils.readFileToString(run, StandardCharsets.UTF_8);
            assertTrue(byInspect.startsWith("#!/bin/bash\ndocker run -p " + health.getAddress().getPort() + ":8084 --name whisk-scheduler"), byInspect);
            assertTrue(byInspect.contains("-e G_ENV=1 -e RUNTIMES_MANIFESTS_JAVA8_IMAGE=java-actuator:latest -v /data/g_log:/opt/ws_scheduler whisk-scheduler:latest"), byInspect);
            assertTrue(run.canExecute());

            ServerlessRunScriptHelper.GenRunScriptResult kept = ServerlessRunScriptHelper.generateRunScript(
                    ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID("g_sl1").get(0));
            assertTrue(kept.isGenSuccess());
            assertNull(kept.getCommands());
        } finally {
            docker("rm", "-f", "whisk-scheduler");
            health.stop(0);
            jdbcTemplate.update("delete from server_info where id = 'g_sl1'");
        }
    }

    private static void docker(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "docker";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }
}
