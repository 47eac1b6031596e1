// Stand-in for the agent's plugins e-monitor-robot-e10 and e-monitor-robot-upgrade: the services on the agent's machine (status, start, stop, ids), health, calls to the local security service, and front-end upgrades.
package stub.robot;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.exception.ExceptionUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import weaver.monitor.rule.base.frontend.FrontUpgradeUtil;
import weaver.monitor.rule.base.frontend.biz.E10FrontFileVManageBiz;
import weaver.monitor.rule.base.frontend.util.FrontUtil;

/**
 * The services this agent knows are kept in conf/robot-servers.json under its root (the monitor hands them over
 * with RobotInstallServerHandler and modifyRobotServerId; SyncServerId and deleteServer change them). A service is
 * identified as ip-port-serverName-serverDir, the key the monitor's server-id sync uses. Its status is worked out
 * on this machine: 1 no process whose command line holds the service directory, 5 a process but its port does not
 * answer, 6 both.
 */
class E10Plugin {

    private final RobotAgent agent;

    E10Plugin(RobotAgent agent) {
        this.agent = agent;
    }

    Object act(String action, JSONObject p) throws Exception {
        switch (action) {
            case "INFO": {
                List<JSONObject> servers = servers();
                for (JSONObject server : servers) {
                    JSONObject machineInfo = server.getJSONObject("machineInfo");
                    if (machineInfo == null) {
                        machineInfo = new JSONObject();
                        server.put("machineInfo", machineInfo);
                    }
                    machineInfo.putIfAbsent("ip", agent.host);
                    server.put("serverstatus", status(server));
                }
                return RobotAgent.ok(servers);
            }
            case "STATUS": {
                if (serverDir(p) == null) {
                    return RobotAgent.fail("缺少服务目录");
                }
                Map<String, Object> data = new LinkedHashMap<>();
                List<OSProcess> processes = processes(serverDir(p));
                int status = status(p);
                data.put("serverstatus", status);
                data.put("pid", processes.isEmpty() ? null : processes.get(0).getProcessID());
                if (status != 6) {
                    data.put("accessStatus", accessException(p, processes));
                }
                return RobotAgent.ok(data);
            }
            case "ServerRunningState":
                return RobotAgent.ok(status(p));
            case "ACCESS":
                return RobotAgent.ok(reachable(p));
            case "getAccessException":
                return RobotAgent.ok(accessException(p, processes(serverDir(p))));
            case "START":
                return start(p);
            case "STOP":
                return stop(p);
            case "modifyRobotServerId":
            case "RobotInstallServerHandler": {
                List<JSONObject> given = "RobotInstallServerHandler".equals(action)
                        ? JSON.parseArray(JSON.toJSONString(p.get("data")), JSONObject.class) : Arrays.asList(p);
                List<JSONObject> servers = servers();
                for (JSONObject server : given) {
                    servers.removeIf(known -> key(known).equals(key(server)));
                    servers.add(server);
                }
                save(servers);
                return RobotAgent.ok(true);
            }
            case "SyncServerId": {
                List<JSONObject> servers = servers();
                boolean known = false;
                for (JSONObject server : servers) {
                    if (key(server).equals(p.getString("ipPortServerNameServerPath"))) {
                        server.put("id", p.getString("serverId"));
                        known = true;
                    }
                }
                save(servers);
                return RobotAgent.ok(known);
            }
            case "deleteServer": {
                List<JSONObject> servers = servers();
                boolean removed = servers.removeIf(server -> p.getString("serverId").equals(server.getString("id")));
                save(servers);
                return RobotAgent.ok(removed);
            }
            case "robotHttpHealth":
                return RobotAgent.ok(p.getString("test"));
            case "robotCheckE10":
                return aesRoundTrip(String.valueOf(p.get("test")));
            case "getConnection":
                return RobotAgent.ok(connect(p));
            case "DIR_EMPTY_CHECK": {
                File dir = new File(p.getString("dirPath"));
                String[] names = dir.list();
                return RobotAgent.ok(!dir.exists() || (names != null && names.length == 0));
            }
            case "getLicenseCodeByService":
            case "getLicenseCheck":
            case "reloadLicense":
            case "reloadLicenseChange":
                return forward(p.getString("url"), null);
            case "getLicenseInfoMsg":
            case "zxbsMsg":
                return forward(p.getString("url") + "getLicenseInfo", null);
            case "getLicenseInfoMsgForWarring":
                return forward(p.getString("url") + "getLicenseRemindInfo", null);
            case "getAvailableModuleList":
                return forward("http://127.0.0.1:" + p.getString("port") + "/sapi/bs/license/getLicenseInfo", null);
            case "updateVersion":
                return forward(p.getString("url"), "version=" + URLEncoder.encode(p.getString("version"), StandardCharsets.UTF_8));
            case "updateDevOpsUrl":
                return forward(p.getString("url"), "devOpsUrl=" + URLEncoder.encode(p.getString("devOpsUrl"), StandardCharsets.UTF_8));
            case "bakupLicenseFile":
                return renameLicense(new File(p.getString("absLicensePath")), new File(p.getString("absLicensePath") + "_bak"));
            case "cancleReloadLicense":
                return renameLicense(new File(p.getString("absLicensePath") + "_bak"), new File(p.getString("absLicensePath")));
            case "toolupgrade_upgradeHealth":
            case "checkrobotstatus":
                return RobotAgent.ok(agent.version());
            case "refreshFrontVersion":
                return refreshFrontVersion(p);
            case "getOccupiedSpace": {
                RobotAgent.Run run = agent.run(Arrays.asList("du", "-sk", p.getString("path")), null, 600000);
                if (run.exit != 0 || run.lines.isEmpty()) {
                    return RobotAgent.fail(run.text());
                }
                Map<String, Object> rs = RobotAgent.ok(null);
                rs.put("occupiedSpace", Long.parseLong(run.lines.get(0).split("\\s+")[0]));
                return rs;
            }
            default:
                return null;
        }
    }

    private File registry() {
        return new File(agent.root, "conf/robot-servers.json");
    }

    private synchronized List<JSONObject> servers() throws IOException {
        File file = registry();
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JSONObject.class));
    }

    private synchronized void save(List<JSONObject> servers) throws IOException {
        registry().getParentFile().mkdirs();
        Files.write(registry().toPath(), JSON.toJSONString(servers).getBytes(StandardCharsets.UTF_8));
    }

    private String key(JSONObject server) {
        JSONObject machineInfo = server.getJSONObject("machineInfo");
        String ip = machineInfo != null && machineInfo.getString("ip") != null ? machineInfo.getString("ip") : agent.host;
        String dir = serverDir(server);
        return ip + "-" + server.getString("serverport") + "-" + server.getString("serverName") + "-" + (dir == null ? "" : new File(dir).getAbsolutePath());
    }

    private static String serverDir(JSONObject server) {
        String dir = server.getString("serverDir");
        return dir == null || dir.isEmpty() ? server.getString("installPath") : dir;
    }

    private static List<OSProcess> processes(String serverDir) {
        if (serverDir == null) {
            return new ArrayList<>();
        }
        long self = ProcessHandle.current().pid();
        return new SystemInfo().getOperatingSystem().getProcesses().stream()
                .filter(p -> p.getProcessID() != self && p.getState() != OSProcess.State.ZOMBIE && p.getState() != OSProcess.State.INVALID)
                .filter(p -> p.getCommandLine() != null && p.getCommandLine().contains(serverDir))
                .collect(Collectors.toList());
    }

    private int status(JSONObject server) {
        if (processes(serverDir(server)).isEmpty()) {
            return 1;
        }
        return reachable(server) ? 6 : 5;
    }

    /**
     * The service answers on its address: serverUrl, else this machine and serverport
     */
    private boolean reachable(JSONObject server) {
        String host = agent.host;
        int port;
        try {
            String url = server.getString("serverUrl");
            if (url != null && !url.isEmpty()) {
                URI uri = new URI(url);
                host = uri.getHost();
                port = uri.getPort() > 0 ? uri.getPort() : 80;
            } else {
                port = Integer.parseInt(server.getString("serverport"));
            }
        } catch (Exception e) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("0.0.0.0".equals(host) ? "127.0.0.1" : host, port), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private Map<String, Object> accessException(JSONObject server, List<OSProcess> processes) {
        Map<String, Object> rs = new LinkedHashMap<>();
        if (processes.isEmpty()) {
            rs.put("msg", "进程不存在");
        } else if (!reachable(server)) {
            rs.put("msg", "端口" + server.getString("serverport") + "无法访问");
        }
        return rs;
    }

    private static File script(JSONObject server, String given, String... candidates) {
        String path = server.getString(given);
        if (path != null && new File(path).isFile()) {
            return new File(path);
        }
        String dir = serverDir(server);
        for (String candidate : candidates) {
            File file = new File(dir, candidate);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private Object start(JSONObject server) {
        File script = script(server, "startServerSh", "script/start.sh", "start.sh", "bin/startup.sh");
        if (script == null) {
            return RobotAgent.fail("未找到" + server.getString("serverName") + "的启动脚本");
        }
        RobotAgent.Run run = agent.run(Arrays.asList("/bin/bash", script.getAbsolutePath()), script.getParent(), 240000);
        Map<String, Object> rs = run.exit == 0 ? RobotAgent.ok(run.text()) : RobotAgent.fail(run.text());
        rs.put("msg", run.text());
        return rs;
    }

    /**
     * Runs the stop script; processes still holding the service directory after 10 s are killed
     */
    private Object stop(JSONObject server) throws InterruptedException {
        File script = script(server, "stopServerSh", "script/stop.sh", "stop.sh", "bin/shutdown.sh");
        String output = "";
        if (script != null) {
            output = agent.run(Arrays.asList("/bin/bash", script.getAbsolutePath()), script.getParent(), 120000).text();
        }
        for (int i = 0; i < 10 && !processes(serverDir(server)).isEmpty(); i++) {
            Thread.sleep(1000);
        }
        for (OSProcess process : processes(serverDir(server))) {
            ProcessHandle.of(process.getProcessID()).ifPresent(ProcessHandle::destroyForcibly);
        }
        return RobotAgent.ok(output);
    }

    private static Object aesRoundTrip(String text) {
        try {
            SecretKey key = KeyGenerator.getInstance("AES").generateKey();
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, key);
            String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            return text.equals(decrypted) ? RobotAgent.ok(decrypted) : RobotAgent.fail("AES 加解密结果不一致");
        } catch (Exception e) {
            return RobotAgent.fail("AES 加解密失败：" + e.getMessage());
        }
    }

    private static Map<String, Object> connect(JSONObject p) {
        Map<String, Object> rs = new LinkedHashMap<>();
        try {
            if (p.getString("driver") != null) {
                Class.forName(p.getString("driver"));
            }
            try (Connection ignored = DriverManager.getConnection(p.getString("url"), p.getString("username"), p.getString("password"))) {
                rs.put("success", true);
                rs.put("msg", "");
            }
        } catch (Exception e) {
            rs.put("success", false);
            rs.put("msg", e.getMessage());
            rs.put("stackTrace", ExceptionUtils.getStackTrace(e));
        }
        return rs;
    }

    /**
     * Calls the security service on this machine (GET, or POST of the form body) and hands its JSON answer on, both
     * as data and at the top level; an unreachable service gives status 0 and data "failed"
     */
    private static Object forward(String url, String form) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            java.io.InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Object parsed;
            try {
                parsed = JSON.parse(body);
            } catch (Exception e) {
                parsed = body;
            }
            Map<String, Object> rs = new LinkedHashMap<>();
            if (parsed instanceof JSONObject) {
                rs.putAll((JSONObject) parsed);
            }
            rs.put("status", code == 200 ? 1 : 0);
            rs.put("data", parsed);
            return rs;
        } catch (IOException e) {
            Map<String, Object> rs = RobotAgent.fail(url + "无法访问：" + e.getMessage());
            rs.put("data", "failed");
            return rs;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The monitor's own front-end upgrade of an install on this machine (checks, refreshVersion, then the file
     * versions), kept as many and as long as the settings the monitor sent
     */
    private static Object refreshFrontVersion(JSONObject p) throws IOException {
        File workDir = new File(p.getString("baseProjectPath")).getAbsoluteFile();
        String module = FrontUtil.getModuleDirByKey(p.getString("moduleKey"));
        File dir = module == null ? workDir : new File(workDir, module);
        if (!dir.isDirectory()) {
            return RobotAgent.fail("【" + dir + "】对应文件不存在");
        }
        FrontUpgradeUtil.refreshVersion(workDir.getPath(), module);
        new E10FrontFileVManageBiz(workDir.getPath(), p.getIntValue("fileVersionCount"), p.getIntValue("historyFileRetentionDay")).doUpgrade(module);
        return RobotAgent.ok(workDir.getPath());
    }

    private static Object renameLicense(File from, File to) {
        if (!from.isFile()) {
            return RobotAgent.fail(from + "不存在");
        }
        if (to.exists()) {
            to.delete();
        }
        return from.renameTo(to) ? RobotAgent.ok(to.getAbsolutePath()) : RobotAgent.fail("重命名" + from + "失败");
    }
}
