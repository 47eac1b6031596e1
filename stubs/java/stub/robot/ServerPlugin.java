// Stand-in for the agent's base plugin e-monitor-robot-server: commands, files, ports and logs of the agent's own machine, and IM package conversion.
package stub.robot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import cn.hutool.core.util.ZipUtil;
import oshi.SystemInfo;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;
import weaver.monitor.rule.common.nginx.AccessLogMonitorService;
import weaver.monitor.rule.common.ui.util.ImUtil;
import weaver.monitor.rule.common.ui.util.ModifyConfigUtil;
import weaver.monitor.rule.common.util.MonitorConfigUtils;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

/**
 * Actions of e-monitor-robot-server, each done on this machine. Properties, YAML, XML, catalina.sh options and nginx
 * access-log counts are read and written with the same helpers the monitor uses for its own machine.
 */
class ServerPlugin {

    private final RobotAgent agent;

    ServerPlugin(RobotAgent agent) {
        this.agent = agent;
    }

    /**
     * @return the JSON answer, or null for an action this plugin does not have
     */
    Object act(String action, JSONObject p) throws Exception {
        switch (action) {
            case "EXEC_SCRIPT_NORMAL":
            case "EXEC_BAT_IM":
            case "EXEC_BAT_SILENCE": {
                RobotAgent.Run run = agent.run(RobotAgent.argv(p.getString("shellPath")), p.getString("execPath"), timeout(p));
                return RobotAgent.ok(run.text());
            }
            case "EXEC_SCRIPT": {
                RobotAgent.Run run = agent.run(RobotAgent.argv(p.getString("shellPath")), p.getString("execPath"), timeout(p));
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("status", run.exit == 0 ? "true" : "false");
                data.put("msg", run.text());
                Map<String, Object> rs = RobotAgent.ok(JSON.toJSONString(data));
                rs.put("reason", run.exit == 0 ? "" : run.text());
                return rs;
            }
            case "EXEC_SCRIPT_JAVA": {
                RobotAgent.Run run = agent.run(RobotAgent.argv(p.getString("shellPath")), p.getString("execPath"), timeout(p));
                Map<String, Object> rs = run.exit == 0 ? RobotAgent.ok(run.text()) : RobotAgent.fail(run.text());
                rs.put("data", run.text());
                return rs;
            }
            case "execSystemCommand": {
                RobotAgent.Run run = agent.shell(p.getString("command"), p.getString("installPath"), 0);
                Map<String, Object> rs = run.exit == 0 ? RobotAgent.ok(null) : RobotAgent.fail("命令执行出错，exit=" + run.exit);
                rs.put("data", new ArrayList<>(run.lines));
                return rs;
            }
            case "DO_LINUXSHELL":
                return RobotAgent.ok(agent.shell(p.getString("shell"), null, 600000).text());
            case "DO_LINUXByDF":
                return RobotAgent.ok(JSON.toJSONString(df()));
            case "CREATE_LINUXSH":
                return RobotAgent.ok(createUpdateScript(p).getAbsolutePath());
            case "DO_LINUXSH": {
                File script = updateScript(p);
                RobotAgent.Run run = agent.run(Arrays.asList("/bin/bash", script.getAbsolutePath()), script.getParent(), 0);
                return run.exit == 0 ? RobotAgent.ok(run.text()) : RobotAgent.fail(run.text());
            }
            case "configAction":
                return configAction(p);
            case "PropUtilRemoveKey":
                return RobotAgent.ok(PropUtil.remove(p.getString("filePath"), p.getString("key")));
            case "readFile": {
                File file = new File(p.getString("fileName"));
                return file.isFile() ? RobotAgent.ok(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : RobotAgent.fail(file + "不存在");
            }
            case "read": {
                File file = new File(p.getString("fileName"));
                return file.isFile() ? RobotAgent.ok(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : RobotAgent.fail(file + "不存在");
            }
            case "copyFile": {
                File source = new File(p.getString("source"));
                File target = new File(p.getString("target"));
                if ("dir".equals(p.getString("type"))) {
                    FileUtils.copyDirectory(source, target);
                } else {
                    FileUtils.copyFile(source, target);
                }
                return RobotAgent.ok(true);
            }
            case "exists":
                return RobotAgent.ok(new File(p.getString("path")).exists());
            case "FILE_EXISTS_CHECK":
                return RobotAgent.ok(new File(p.getString("fileFullPath")).exists());
            case "listFileLengthGt0": {
                String[] names = new File(p.getString("path")).list();
                return RobotAgent.ok(names != null && names.length > 0);
            }
            case "checkFileAccess":
                return RobotAgent.ok(fileAccess(p.getString("filePath")));
            case "deleteFile": {
                File file = new File(p.getString("path"));
                return RobotAgent.ok(FileUtils.deleteQuietly(file) || !file.exists());
            }
            case "moveFile":
                FileUtils.moveDirectory(new File(p.getString("path")), new File(p.getString("targetPath")));
                return RobotAgent.ok(true);
            case "moveFileNoDir": {
                File target = new File(p.getString("targetPath"));
                FileUtils.deleteQuietly(target);
                FileUtils.moveFile(new File(p.getString("path")), target);
                return RobotAgent.ok(true);
            }
            case "fileList":
            case "queryConfigList": {
                String[] names = new File(p.containsKey("configPath") ? p.getString("configPath") : p.getString("path")).list();
                return names == null ? RobotAgent.fail("目录不存在") : RobotAgent.ok(Arrays.asList(names));
            }
            case "fileDetailList": {
                File[] files = new File(p.getString("path")).listFiles();
                if (files == null) {
                    return RobotAgent.fail("目录不存在");
                }
                List<Map<String, Object>> details = new ArrayList<>();
                for (File file : files) {
                    Map<String, Object> detail = new LinkedHashMap<>();
                    detail.put("fileName", file.getName());
                    detail.put("fileSize", file.length());
                    detail.put("lastModifyTime", file.lastModified());
                    detail.put("isDirectory", file.isDirectory());
                    details.add(detail);
                }
                return RobotAgent.ok(details);
            }
            case "filesExists": {
                Map<String, Boolean> rs = new LinkedHashMap<>();
                for (String path : JSON.parseArray(p.getString("paths"), String.class)) {
                    rs.put(path, new File(path).exists());
                }
                return RobotAgent.ok(rs);
            }
            case "updateFile": {
                File file = new File(p.getString("filePath"));
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (!content.contains(p.getString("check"))) {
                    Files.write(file.toPath(), content.replace(p.getString("source"), p.getString("target")).getBytes(StandardCharsets.UTF_8));
                }
                return RobotAgent.ok(true);
            }
            case "writeToFile":
            case "writeToFilePreservePermissions": {
                File file = new File(p.getString("filePath"));
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // Files.write keeps the permissions of an existing file
                Files.write(file.toPath(), (p.getString("content") + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                return RobotAgent.ok(true);
            }
            case "power": {
                File file = new File(p.getString("filePath"));
                boolean done = file.setReadable(true) & file.setWritable(true) & file.setExecutable(true);
                return done ? RobotAgent.ok(true) : RobotAgent.fail("赋权失败");
            }
            case "getDiskSpace": {
                File dir = new File(p.getString("directory"));
                return dir.exists() ? RobotAgent.ok((int) (Files.getFileStore(dir.toPath()).getUsableSpace() / 1024 / 1024)) : RobotAgent.fail(dir + "不存在");
            }
            case "getFileSize": {
                File file = new File(p.getString("file"));
                return file.exists() ? RobotAgent.ok(file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length()) : RobotAgent.fail(file + "不存在");
            }
            case "isDirectory":
                return RobotAgent.ok(new File(p.getString("file")).isDirectory());
            case "canExecute":
                return RobotAgent.ok(new File(p.getString("file")).canExecute());
            case "zipFile":
                ZipUtil.zip(p.getString("path"), p.getString("targetPath"));
                return RobotAgent.ok(true);
            case "UNZIP":
                ZipUtil.unzip(p.getString("srcPath"), p.getString("dest"));
                return RobotAgent.ok(true);
            case "UNZIP2PATH":
                ZipUtil.unzip(p.getString("source"), p.getString("dest"));
                return RobotAgent.ok(true);
            case "createDir": {
                File dir = new File(p.getString("path"));
                return dir.mkdirs() || dir.isDirectory() ? RobotAgent.ok(true) : RobotAgent.fail("创建目录失败");
            }
            case "cleanUp":
                cleanUp(new File(p.getString("path")), p.getIntValue("maxRetentionCount"));
                return RobotAgent.ok(true);
            case "tcp":
                return RobotAgent.ok(tcp(p.getString("host"), p.getIntValue("port"), p.getString("input")));
            case "tcps": {
                Map<String, String> rs = new LinkedHashMap<>();
                for (Integer port : JSON.parseArray(p.getString("ports"), Integer.class)) {
                    rs.put(String.valueOf(port), String.valueOf(tcp(p.getString("host"), port, p.getString("input"))));
                }
                return RobotAgent.ok(rs);
            }
            case "netstat":
                return RobotAgent.ok(agent.run(Arrays.asList("/bin/sh", "-c", "netstat -tuln"), null, 60000).text());
            case "webSocket":
                return RobotAgent.ok(webSocket(p.getString("url")));
            case "getHttp":
                return RobotAgent.ok(httpGet(p.getString("url")));
            case "batchGetHttp": {
                Map<String, String> rs = new LinkedHashMap<>();
                for (String url : p.getJSONArray("urls").toJavaList(String.class)) {
                    rs.put(url, httpGet(url));
                }
                return RobotAgent.ok(rs);
            }
            case "getDiskHardwareId":
                return RobotAgent.ok(hardwareId(p.getString("esInstallPath")));
            case "diskPerformanceCheck":
                return diskCheck(p.getString("esInstallPath"));
            case "systemProp":
                return RobotAgent.ok(System.getProperty(p.getString("key")));
            case "getConfigValue":
                return RobotAgent.ok(configValue(p.getString("filePath"), p.getIntValue("fileType"), p.getString("configMatch")));
            case "modifyConfig":
                return RobotAgent.ok(modifyConfig(p));
            case "getMonitorConfigValue": {
                List<String> lines = new ArrayList<>();
                for (String regex : p.getString("configMatch").split(",")) {
                    lines.addAll(MonitorConfigUtils.getMonitorConfigValue(regex, p.getString("filePath")));
                }
                return RobotAgent.ok(JSON.toJSONString(lines));
            }
            case "updateMonitorConfigValue":
                return RobotAgent.ok(String.valueOf(MonitorConfigUtils.updateMonitorConfigValue(
                        p.getString("oldValue"), p.getString("newValue"), p.getString("filePath"))));
            case "deleteDump":
                return RobotAgent.ok(deleteDump(p.getString("filePath"), p.getString("configMatch")));
            case "LOGS":
                return logs(p);
            case "clearLog":
                return RobotAgent.ok(clearLog(p));
            case "CLEAR_LOG":
                return RobotAgent.ok(clearByName(p));
            case "clearDirtyNginxDir":
                return RobotAgent.ok(clearDirtyNginxDir());
            case "agentConnect":
                return RobotAgent.ok(true);
            case "getAllCommands":
                return RobotAgent.ok(commandCatalogue());
            case "getRealTimeCmdLogs":
                return RobotAgent.ok(commandLogPage(Math.max(1, p.getIntValue("page")), Math.max(1, p.getIntValue("pageSize"))));
            case "getDataIdsByInnerDb":
                return RobotAgent.ok(firstColumn(p.getString("dbUrl"), p.getString("sql")));
            case "nginxAccessRequestMonitor": {
                DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
                return RobotAgent.ok(AccessLogMonitorService.parseAndCountURIs(p.getString("logFilePath"),
                        ZonedDateTime.parse(p.getString("startTimeStr"), format), ZonedDateTime.parse(p.getString("endTimeStr"), format)));
            }
            case "getOsProcesses":
                return RobotAgent.ok(JSON.toJSONString(processes()));
            case "covertFile":
                return covertIm(p.getString("source"));
            case "NettyShutdown":
                agent.nettyMarkOff = true;
                return RobotAgent.ok(true);
            default:
                return null;
        }
    }

    /**
     * The monitor's conversion of an IM package (ImUtil.covertFile(source)) on this machine: the saved IM settings are
     * this agent's app/importantConfig, first taken from its package/weaver-im-install/config
     */
    private Object covertIm(String source) throws IOException {
        File config = new File(agent.root, "app/importantConfig");
        if (!config.exists()) {
            File shipped = new File(agent.root, "package/weaver-im-install/config");
            for (String name : new String[]{"fileConfig.properties", "imConfig.txt"}) {
                if (new File(shipped, name).isFile()) {
                    FileUtils.copyFile(new File(shipped, name), new File(config, name));
                }
            }
            config.mkdirs();
        }
        String configPath = config.getAbsolutePath() + File.separator;
        ImUtil.updateConfig(source, configPath);
        ImUtil.deleteLeveldb(source, configPath);
        if (ImUtil.isNeedReplace(source)) {
            ImUtil.covertFile(source, source, configPath);
            ImUtil.updateProxy(source, configPath);
        }
        return RobotAgent.ok(source);
    }

    private static long timeout(JSONObject p) {
        return p.getLongValue("overTime");
    }

    /**
     * properties file: an absolute path, or the name of one of this agent's own settings files (app/conf/&lt;name&gt;.properties)
     */
    private String propertiesPath(String fileName) {
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(agent.root, "app/conf/" + (fileName.endsWith(".properties") ? fileName : fileName + ".properties")).getAbsolutePath();
    }

    private Object configAction(JSONObject p) {
        String path = propertiesPath(p.getString("fileName"));
        String operation = p.getString("operation");
        if ("queryAll".equals(operation) || "query".equals(operation)) {
            if (!new File(path).isFile()) {
                return RobotAgent.fail(path + "不存在");
            }
            Properties properties = PropUtil.getProperties(new File(path));
            if ("query".equals(operation)) {
                return RobotAgent.ok(properties.getProperty(p.getString("key")));
            }
            JSONObject all = new JSONObject();
            properties.stringPropertyNames().forEach(key -> all.put(key, properties.getProperty(key)));
            return RobotAgent.ok(all);
        }
        if ("update".equals(operation)) {
            boolean done = p.containsKey("propMap")
                    ? PropUtil.putSafeObjectProperties(path, JSON.parseObject(p.getString("propMap")))
                    : PropUtil.putSafeProperties(path, p.getString("key"), p.getString("value"));
            return done ? RobotAgent.ok(true) : RobotAgent.fail("修改" + path + "失败");
        }
        if ("save".equals(operation)) {
            Properties properties = new Properties();
            JSON.parseObject(p.getString("data")).forEach((key, value) -> properties.setProperty(key, String.valueOf(value)));
            PropUtil.writeProperties(path, properties);
            return RobotAgent.ok(true);
        }
        return RobotAgent.fail("未知的操作 " + operation);
    }

    private static List<Map<String, Object>> df() {
        List<Map<String, Object>> rs = new ArrayList<>();
        for (String line : runLines("df -h")) {
            if (line.contains("Filesystem") || line.contains("文件系统")) {
                continue;
            }
            String[] arr = line.trim().split("\\s+");
            if (arr.length < 6 || !arr[4].endsWith("%")) {
                continue;
            }
            int usage = Integer.parseInt(arr[4].substring(0, arr[4].length() - 1));
            if (usage > 0) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("totalSize", arr[1]);
                info.put("useParent", new java.math.BigDecimal(usage).divide(new java.math.BigDecimal(100)));
                info.put("usedSize", arr[2]);
                info.put("mountedOn", arr[5]);
                rs.add(info);
            }
        }
        return rs;
    }

    private static List<String> runLines(String command) {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                return in.lines().collect(Collectors.toList());
            }
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The agent's self-update: the uploaded package app/package/&lt;fileName&gt; is unpacked over the agent's directory
     */
    private File updateScript(JSONObject p) {
        String monitorDir = p.getString("monitorDir") == null ? agent.root.getAbsolutePath() : p.getString("monitorDir");
        return new File(monitorDir, "app/cmd/updateRobot.sh");
    }

    private File createUpdateScript(JSONObject p) throws IOException {
        File script = updateScript(p);
        script.getParentFile().mkdirs();
        String monitorDir = script.getParentFile().getParentFile().getParent();
        String target = p.getString("monitorInstall") == null ? monitorDir : p.getString("monitorInstall");
        String content = "#!/bin/bash\n"
                + "unzip -o '" + new File(monitorDir, "app/package/" + p.getString("fileName")).getAbsolutePath() + "' -d '" + target + "'\n";
        Files.write(script.toPath(), content.getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        return script;
    }

    private static Map<String, Object> fileAccess(String filePath) {
        Map<String, Object> rs = new LinkedHashMap<>();
        Path path = Paths.get(filePath);
        boolean exists = Files.exists(path);
        Path parent = path.getParent();
        boolean parentExists = parent != null && Files.exists(parent);
        Boolean parentWritable = parentExists ? Files.isWritable(parent) : null;
        boolean readable = exists && Files.isReadable(path);
        boolean writable = exists && Files.isWritable(path);
        String issueType = "NONE";
        String detail = "";
        if (!exists) {
            if (!parentExists) {
                issueType = "NOT_FOUND";
                detail = "文件不存在且父目录缺失";
            } else if (Boolean.FALSE.equals(parentWritable)) {
                issueType = "NO_PARENT_WRITE";
                detail = "父目录缺少写权限";
            }
        } else if (!readable) {
            issueType = "NO_READ";
            detail = "文件缺少读权限";
        } else if (!writable) {
            issueType = "NO_WRITE";
            detail = "文件缺少写权限";
        }
        if ("NONE".equals(issueType)) {
            Path posixTarget = exists ? path : parent;
            if (posixTarget == null || Files.getFileAttributeView(posixTarget, PosixFileAttributeView.class) == null) {
                detail = "POSIX 不可用";
            }
        }
        rs.put("exists", exists);
        rs.put("parentExists", parentExists);
        rs.put("parentWritable", parentWritable);
        rs.put("readable", readable);
        rs.put("writable", writable);
        rs.put("issueType", issueType);
        rs.put("detail", detail);
        return rs;
    }

    /**
     * In each sub-directory of dir, keeps the maxRetentionCount newest files
     */
    private static void cleanUp(File dir, int maxRetentionCount) {
        File[] subDirs = dir.listFiles(File::isDirectory);
        for (File sub : subDirs == null ? new File[0] : subDirs) {
            File[] files = sub.listFiles(File::isFile);
            if (files != null && files.length > maxRetentionCount) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                for (int i = maxRetentionCount; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    private static String tcp(String host, int port, String input) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(60000);
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()), true);
            writer.println(input);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        } catch (IOException e) {
            return null;
        }
    }

    private static String webSocket(String url) throws Exception {
        URI uri = new URI(url);
        int port = uri.getPort() == -1 ? 80 : uri.getPort();
        List<String> rs = new ArrayList<>();
        try (Socket socket = new Socket(uri.getHost(), port);
             PrintWriter out = new PrintWriter(socket.getOutputStream());
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.print("GET " + uri.getPath() + " HTTP/1.1\r\nHost: " + uri.getHost() + "\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
                    + "Sec-WebSocket-Key: SGVsbG8gd29ybGQh\r\nSec-WebSocket-Version: 13\r\n\r\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // status line and headers
            }
            socket.setSoTimeout(10 * 1000);
            try {
                while ((line = in.readLine()) != null) {
                    rs.add(line);
                }
            } catch (SocketTimeoutException e) {
                // no further data from an open connection
            }
        }
        return String.join("\\n", rs);
    }

    static String httpGet(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            int code = connection.getResponseCode();
            java.io.InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static OSFileStore fileStore(String path) {
        String best = null;
        OSFileStore found = null;
        String absolute = new File(path).getAbsolutePath();
        for (OSFileStore store : new SystemInfo().getOperatingSystem().getFileSystem().getFileStores()) {
            String mount = store.getMount();
            if ((absolute.equals(mount) || absolute.startsWith(mount.endsWith("/") ? mount : mount + "/"))
                    && (best == null || mount.length() > best.length())) {
                best = mount;
                found = store;
            }
        }
        return found;
    }

    private static String hardwareId(String path) {
        OSFileStore store = fileStore(path);
        if (store == null) {
            return null;
        }
        String device = store.getName().replaceAll("p?\\d+$", "");
        for (oshi.hardware.HWDiskStore disk : new SystemInfo().getHardware().getDiskStores()) {
            if (disk.getName().equals(device)) {
                String serial = disk.getSerial();
                return serial != null && !serial.trim().isEmpty() && !"unknown".equalsIgnoreCase(serial.trim())
                        ? serial.trim() : disk.getName() + "_" + disk.getModel() + "_" + disk.getSize();
            }
        }
        return store.getName() + "_" + store.getTotalSpace();
    }

    /**
     * Writes 1 GB with dd (oflag=dsync) under the mount point of esInstallPath and reads the speed dd reports
     */
    private Object diskCheck(String esInstallPath) {
        OSFileStore store = fileStore(esInstallPath);
        String mount = store == null ? "/tmp" : store.getMount();
        File testFile = new File(mount, ".emonitor_disk_test.dd");
        RobotAgent.Run run = agent.run(Arrays.asList("dd", "if=/dev/zero", "of=" + testFile, "bs=16k", "count=64000", "oflag=dsync"), null, 1800000);
        testFile.delete();
        Matcher m = Pattern.compile("([\\d.]+) ([GMk]B)/s").matcher(run.text());
        if (run.exit != 0 || !m.find()) {
            return RobotAgent.fail("磁盘检测失败：" + run.text());
        }
        double speed = Double.parseDouble(m.group(1)) * ("GB".equals(m.group(2)) ? 1024 : "kB".equals(m.group(2)) ? 1.0 / 1024 : 1);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("writeSpeedMBps", speed);
        data.put("hardwareId", hardwareId(esInstallPath));
        data.put("timestamp", java.time.LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        data.put("mountPoint", mount);
        data.put("osType", "linux");
        return RobotAgent.ok(data);
    }

    private static String configValue(String filePath, int fileType, String configMatch) throws IOException {
        switch (fileType) {
            case 1:
                return PropUtil.getProperties(filePath, configMatch);
            case 2:
                return YamlUtil.getProperty(filePath, configMatch);
            case 3:
                return ModifyConfigUtil.getXmlConfigValue(filePath, configMatch);
            case 4:
                for (String line : Files.readAllLines(Paths.get(filePath), StandardCharsets.UTF_8)) {
                    Matcher m = Pattern.compile(configMatch).matcher(line);
                    if (m.find()) {
                        return m.group(1);
                    }
                }
                return null;
            default:
                return null;
        }
    }

    private Map<String, Object> modifyConfig(JSONObject p) throws IOException {
        Map<String, Object> rs = new LinkedHashMap<>();
        String value = p.getString("value");
        String verify = p.getString("configVerify");
        if (verify != null && !verify.trim().isEmpty() && !Pattern.compile(verify).matcher(value).matches()) {
            rs.put("msg", "修改配置失败,数据验证错误");
            rs.put("status", false);
            return rs;
        }
        String filePath = p.getString("filePath");
        String configMatch = p.getString("configMatch");
        File file = new File(filePath);
        byte[] backup = Files.readAllBytes(file.toPath());
        try {
            switch (p.getIntValue("fileType")) {
                case 1:
                    PropUtil.writeProperties(filePath, configMatch, value);
                    break;
                case 2:
                    YamlUtil.setProperty(filePath, configMatch, value);
                    break;
                case 3:
                    ModifyConfigUtil.setXmlConfigValue(filePath, configMatch, value);
                    break;
                case 4: {
                    List<String> lines = new ArrayList<>();
                    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                        Matcher m = Pattern.compile(configMatch).matcher(line);
                        lines.add(m.find() ? line.replace(m.group(), m.group().replace(m.group(1), value)) : line);
                    }
                    Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                    break;
                }
                default:
            }
            rs.put("msg", "");
            rs.put("status", true);
        } catch (Exception e) {
            Files.write(file.toPath(), backup);
            rs.put("msg", "修改配置失败,已还原");
            rs.put("status", false);
        }
        return rs;
    }

    /**
     * Deletes the heap dumps (*.hprof) beside the -XX:HeapDumpPath of the JAVA_OPTS lines in filePath
     */
    private static int deleteDump(String filePath, String configMatch) {
        int deleted = 0;
        for (String regex : configMatch.split(",")) {
            for (String line : MonitorConfigUtils.getMonitorConfigValue(regex, filePath)) {
                Matcher m = Pattern.compile("-XX:HeapDumpPath=(.*?)[\\s\"']").matcher(line);
                if (m.find()) {
                    File[] dumps = new File(m.group(1)).getParentFile().listFiles((dir, name) -> name.endsWith(".hprof"));
                    for (File dump : dumps == null ? new File[0] : dumps) {
                        deleted += dump.delete() ? 1 : 0;
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Log management: lists the files of logPath whose name contains fileName (sorted by descType, rows start..end),
     * or deletes the comma-separated fileName entries inside logPath when type is delete
     */
    private static Object logs(JSONObject p) {
        String logPath = p.getString("logPath");
        String fileName = p.getString("fileName");
        if ("delete".equals(p.getString("type"))) {
            for (String name : fileName.split(",")) {
                File file = new File(logPath, name);
                if (!name.isEmpty() && file.getAbsolutePath().startsWith(new File(logPath).getAbsolutePath() + File.separator)) {
                    file.delete();
                }
            }
            Map<String, Object> rs = new LinkedHashMap<>();
            rs.put("status", "1");
            rs.put("message", "删除成功");
            return rs;
        }
        File[] files = new File(logPath).listFiles(f -> f.isFile() && (fileName == null || f.getName().contains(fileName)));
        List<Map<String, Object>> list = new ArrayList<>();
        for (File file : files == null ? new File[0] : files) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("fileName", file.getName());
            row.put("fileCount", file.length());
            list.add(row);
        }
        Comparator<Map<String, Object>> byName = Comparator.comparing(m -> String.valueOf(m.get("fileName")));
        Comparator<Map<String, Object>> bySize = Comparator.comparingLong(m -> (Long) m.get("fileCount"));
        String descType = p.getString("descType");
        if ("1".equals(descType)) {
            list.sort(byName);
        } else if ("2".equals(descType)) {
            list.sort(byName.reversed());
        } else if ("3".equals(descType)) {
            list.sort(bySize);
        } else if ("4".equals(descType)) {
            list.sort(bySize.reversed());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        int start = p.containsKey("start") ? p.getIntValue("start") : 0;
        int end = p.containsKey("end") ? Math.min(p.getIntValue("end"), list.size()) : list.size();
        data.put("data", start <= end ? list.subList(start, end) : new ArrayList<>());
        data.put("recordsTotal", list.size());
        return RobotAgent.ok(data);
    }

    /**
     * Clears the logs of a service in logPath: warning mode takes every *.log; otherwise files created before timeDiff
     * whose name holds log, .zip or .gz. Dated copies are deleted, *log and *out files emptied, others deleted.
     */
    private static boolean clearLog(JSONObject p) throws IOException {
        boolean warning = "1".equals(p.getString("warringClear"));
        long timeDiff = p.getLongValue("timeDiff");
        String fileName = p.getString("fileName");
        File[] files = new File(p.getString("logPath")).listFiles(File::isFile);
        boolean cleared = false;
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().toLowerCase();
            if (fileName != null && !fileName.isEmpty() && !file.getName().contains(fileName)) {
                continue;
            }
            long created = Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes.class).creationTime().toMillis();
            boolean take = warning ? name.endsWith(".log")
                    : created < timeDiff && (name.contains("log") || name.contains(".zip") || name.contains(".gz"));
            if (!take) {
                continue;
            }
            if (Pattern.compile("\\d{4}-\\d{2}-\\d{2}").matcher(file.getName()).find()) {
                file.delete();
                continue;
            }
            if (file.getName().endsWith("log") || file.getName().endsWith("out")) {
                Files.write(file.toPath(), new byte[0]);
            } else {
                file.delete();
            }
            cleared = true;
        }
        return cleared;
    }

    /**
     * Deletes the files (with delete=1 also the directories) in path whose name starts with before (all when absent)
     * and that are older than day days (any age when absent)
     */
    private static int clearByName(JSONObject p) {
        String before = p.getString("before");
        long maxAge = p.containsKey("day") ? p.getLongValue("day") * 24 * 3600 * 1000 : -1;
        boolean dirs = "1".equals(p.getString("delete"));
        File[] entries = new File(p.getString("path")).listFiles();
        int deleted = 0;
        for (File entry : entries == null ? new File[0] : entries) {
            if ((before == null || entry.getName().startsWith(before))
                    && (maxAge < 0 || System.currentTimeMillis() - entry.lastModified() > maxAge)
                    && (dirs || entry.isFile())) {
                deleted += FileUtils.deleteQuietly(entry) ? 1 : 0;
            }
        }
        return deleted;
    }

    /**
     * Removes the temporary directories nginx leaves under the agent's nginx installs (client_body_temp, proxy_temp, ...)
     */
    private int clearDirtyNginxDir() {
        int deleted = 0;
        File[] nginxDirs = agent.root.listFiles((dir, name) -> name.contains("nginx"));
        for (File nginx : nginxDirs == null ? new File[0] : nginxDirs) {
            File[] temps = nginx.listFiles((dir, name) -> name.endsWith("_temp"));
            for (File temp : temps == null ? new File[0] : temps) {
                deleted += FileUtils.deleteQuietly(temp) ? 1 : 0;
            }
        }
        return deleted;
    }

    /**
     * The commands this agent offers: app/conf/commands.json under its root, a list of {name, command, description}
     */
    private List<Map<String, Object>> commandCatalogue() throws IOException {
        File file = new File(agent.root, "app/conf/commands.json");
        if (!file.isFile()) {
            return new ArrayList<>();
        }
        return JSON.parseArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).toJavaList(JSONObject.class)
                .stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList());
    }

    private Map<String, Object> commandLogPage(int page, int pageSize) {
        List<Map<String, Object>> all;
        synchronized (agent.commandLog) {
            all = new ArrayList<>(agent.commandLog);
        }
        int from = Math.min((page - 1) * pageSize, all.size());
        Map<String, Object> rs = new LinkedHashMap<>();
        rs.put("list", all.subList(from, Math.min(from + pageSize, all.size())));
        rs.put("total", all.size());
        rs.put("page", page);
        rs.put("pageSize", pageSize);
        return rs;
    }

    private static List<String> firstColumn(String dbUrl, String sql) throws Exception {
        List<String> rs = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(dbUrl);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql.trim().replaceAll(";$", ""))) {
            while (resultSet.next()) {
                rs.add(resultSet.getString(1));
            }
        }
        return rs;
    }

    private static List<Map<String, Object>> processes() {
        List<Map<String, Object>> rs = new ArrayList<>();
        for (OSProcess process : new SystemInfo().getOperatingSystem().getProcesses()) {
            Map<String, Object> simple = new LinkedHashMap<>();
            simple.put("processID", process.getProcessID());
            simple.put("name", process.getName());
            simple.put("path", process.getPath());
            simple.put("commandLine", process.getCommandLine());
            simple.put("startTime", process.getStartTime());
            simple.put("running", process.getState() != OSProcess.State.INVALID && process.getState() != OSProcess.State.ZOMBIE);
            rs.add(simple);
        }
        return rs;
    }
}
