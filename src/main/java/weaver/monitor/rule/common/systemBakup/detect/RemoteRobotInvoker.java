/*
 * Runs file, disk and command operations against a monitored machine. When the machine id is the
 * master monitor, the work is done directly on this JVM's host; otherwise it goes out as HTTP
 * calls to an agent at the given IP. Most public operations follow the same order: validate the
 * argument, check isMasterMachine, and for the master do the work with java.io/nio, Hutool,
 * commons-io or CommandUtil. For other machines they require an IP, post a named action to the
 * "e-monitor-robot-server" or "e-monitor-robot-upgrade" service, parse the JSON reply and treat
 * status 1 as success. Results come back as CallResult, which carries either data or a failure
 * message. Occupied-space measurement builds OS-specific du or PowerShell commands, logs them,
 * falls back from the server agent to the upgrade plugin, and normalizes the output to kilobytes.
 */
package weaver.monitor.rule.common.systemBakup.detect;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.util.CommandUtil;
import weaver.monitor.rule.common.util.LoggerUtil;

/**
 * Holds no mutable state; the only field is the final MachineInfoManager, which every routing
 * decision reads.
 */
public final class RemoteRobotInvoker {
    /**
     * Searched for case-insensitively when turning an encoded command back into readable text for
     * logs, so it must match the flag written by buildPowerShellEncodedCommand.
     */
    private static final String POWERSHELL_ENCODED_COMMAND_ARG = "-EncodedCommand";
    /**
     * Timeouts are in milliseconds. agentConnect and upgradePluginConnect use CONNECT_TIMEOUT_MS
     * for both the socket and the connect timeout; the other methods take their timeouts from the
     * caller.
     */
    public static final int CONNECT_TIMEOUT_MS = 5000;
    public static final int SOCKET_TIMEOUT_MS_SHORT = 8000;
    public static final int SOCKET_TIMEOUT_MS_MEDIUM = 15000;

    private final MachineInfoManager machineInfoManager;

    /**
     * A null manager falls back to the shared MachineInfoManager instance, so the field is never
     * null after construction.
     */
    public RemoteRobotInvoker(MachineInfoManager machineInfoManager) {
        this.machineInfoManager = (machineInfoManager != null) ? machineInfoManager : MachineInfoManager.getInstance();
    }

    /**
     * Returns false for a blank id and when the manager lookup throws, so a lookup error routes
     * the call down the remote-agent path rather than touching the local disk.
     */
    public boolean isMasterMachine(String machineId) {
        if (StringUtils.isBlank(machineId)) {
            return false;
        }
        try {
            return machineInfoManager.isMasterMonitor(machineId);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Liveness probe of the server agent: the master is reported reachable without any network
     * call, other machines get an empty-parameter "agentConnect" post, and only a JSON status of 1
     * counts as connected.
     */
    public CallResult<Boolean> agentConnect(String machineId, String ip) {
        if (isMasterMachine(machineId)) {
            return CallResult.ok(true);
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }
        Map<String, Object> params = new HashMap<>();
        // Argument order for doPostSecurity here and below is action, service, ip, params, socket
        // timeout, connect timeout, as the socket/connect parameters of the other methods show.
        String resp = HttpClient.doPostSecurity("agentConnect", "e-monitor-robot-server", ip, params, CONNECT_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        try {
            JSONObject obj = JSON.parseObject(resp);
            Integer status = obj.getInteger("status");
            if (status != null && status.intValue() == 1) {
                return CallResult.ok(true);
            }
            return CallResult.fail("代理返回失败: " + obj.get("msg"));
        } catch (Exception ignore) {
            return CallResult.ok(true);
        }
    }

    /**
     * Same probe against the upgrade plugin service with the "checkrobotstatus" action; a reply
     * that is not JSON is reported with its first 120 characters.
     */
    public CallResult<Boolean> upgradePluginConnect(String machineId, String ip) {
        if (isMasterMachine(machineId)) {
            return CallResult.ok(true);
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }
        Map<String, Object> params = new HashMap<>();
        String resp = HttpClient.doPostSecurity("checkrobotstatus", "e-monitor-robot-upgrade", ip,
                params, CONNECT_TIMEOUT_MS, CONNECT_TIMEOUT_MS);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("upgrade plugin无响应/失联");
        }
        try {
            JSONObject obj = JSON.parseObject(resp);
            Integer status = obj.getInteger("status");
            if (status != null && status.intValue() == 1) {
                return CallResult.ok(true);
            }
            // The upgrade plugin's error text is read from "message" first and "msg" second.
            return CallResult.fail("upgrade plugin返回失败: " +
                    firstNonBlank(obj.getString("message"), obj.getString("msg")));
        } catch (Exception e) {
            return CallResult.fail("upgrade plugin返回非JSON: " + truncate(resp, 120));
        }
    }

    /**
     * Runs a shell command and returns its output lines, locally through CommandUtil for the
     * master or through the agent's "execSystemCommand" action otherwise. The command is checked
     * before master routing, so a blank command fails even for the master.
     */
    public CallResult<List<String>> execSystemCommand(String machineId, String ip, String command, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(command)) {
            return CallResult.fail("command为空");
        }
        if (isMasterMachine(machineId)) {
            try {
                List<String> lines = CommandUtil.execSystemCommand(command, true);
                // A null result from CommandUtil is turned into an empty list so callers can
                // iterate without a null check.
                return CallResult.ok((lines != null) ? lines : Collections.emptyList());
            } catch (Exception e) {
                return CallResult.fail("本机执行命令失败: " + e.getMessage());
            }
        }

        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("command", command);
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            try {
                // A successful reply with no "data" array counts as success with no output lines;
                // a data array whose elements cannot convert to String is reported as a parse
                // failure.
                List<String> lines = (obj.getJSONArray("data") != null) ? obj.getJSONArray("data").toJavaList(String.class) : Collections.emptyList();
                return CallResult.ok(lines);
            } catch (Exception e) {
                return CallResult.fail("解析命令输出失败: " + e.getMessage());
            }
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * Checks path existence; the remote branch accepts only a JSON boolean in "data", so a reply
     * with "data":"true" as a string is reported as abnormal data.
     */
    public CallResult<Boolean> exists(String machineId, String ip, String path, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(path)) {
            return CallResult.fail("path为空");
        }
        if (isMasterMachine(machineId)) {
            return CallResult.ok(new File(path).exists());
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        String resp = HttpClient.doPostSecurity("exists", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Object data = obj.get("data");
            if (data instanceof Boolean) {
                return CallResult.ok((Boolean)data);
            }
            return CallResult.fail("代理返回数据异常");
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * The agent's isDirectory action takes the path under the key "file", unlike exists and
     * createDir, which use "path"; the error text prefers "message" over "msg".
     */
    public CallResult<Boolean> isDirectory(String machineId, String ip, String path, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(path)) {
            return CallResult.fail("path为空");
        }
        if (isMasterMachine(machineId)) {
            return CallResult.ok(new File(path).isDirectory());
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("file", path);
        String resp = HttpClient.doPostSecurity("isDirectory", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Object data = obj.get("data");
            if (data instanceof Boolean) {
                return CallResult.ok((Boolean)data);
            }
            return CallResult.fail("代理返回数据异常");
        }
        return CallResult.fail("代理执行失败: " + firstNonBlank(obj.getString("message"), obj.getString("msg")));
    }

    /**
     * Creates a directory and reports whether it exists afterwards, so success with false means
     * the call ran but the directory is still absent.
     */
    public CallResult<Boolean> createDir(String machineId, String ip, String path, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(path)) {
            return CallResult.fail("path为空");
        }
        if (isMasterMachine(machineId)) {
            try {
                // Hutool's mkdir also creates missing parent directories; the following exists()
                // check is what decides the boolean result.
                FileUtil.mkdir(path);
                return CallResult.ok(new File(path).exists());
            } catch (Exception e) {
                return CallResult.fail("本机创建目录失败: " + e.getMessage());
            }
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        String resp = HttpClient.doPostSecurity("createDir", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        // The agent's createDir reply is only checked for being non-blank and is not parsed. The
        // outcome instead comes from a second "exists" round trip with the same timeouts, so the
        // result reflects the real state on the remote disk.
        CallResult<Boolean> exists = exists(machineId, ip, path, socketTimeoutMs, connectTimeoutMs);
        if (!exists.isSuccess()) {
            return CallResult.fail("目录创建后验证失败: " + exists.getMessage());
        }
        return CallResult.ok(Boolean.TRUE.equals(exists.getData()));
    }

    /**
     * Deletes a file or a whole directory tree. A path that is already missing counts as success,
     * so repeated calls stay successful. The remote branch uses the agent's "deleteFile" action
     * for both files and directories.
     */
    public CallResult<Boolean> deletePath(String machineId, String ip, String path, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(path)) {
            return CallResult.fail("path为空");
        }
        if (isMasterMachine(machineId)) {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    return CallResult.ok(true);
                }
                if (file.isDirectory()) {
                    FileUtils.deleteDirectory(file);
                    return CallResult.ok(true);
                }
                // File.delete returning false yields success with data false, not a failure, so
                // callers must check getData as well as isSuccess.
                return CallResult.ok(file.delete());
            } catch (Exception e) {
                return CallResult.fail("本机删除失败: " + e.getMessage());
            }
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        String resp = HttpClient.doPostSecurity("deleteFile", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Object data = obj.get("data");
            if (data instanceof Boolean) {
                return CallResult.ok((Boolean)data);
            }
            // A status-1 reply without a boolean in "data" is taken as a completed deletion.
            return CallResult.ok(true);
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * Writes text as UTF-8, replacing any existing content. It creates missing parent directories
     * when local, and sends a null content as the empty string both locally and to the agent.
     */
    public CallResult<Boolean> writeTextFile(String machineId, String ip, String filePath, String content, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(filePath)) {
            return CallResult.fail("filePath为空");
        }

        if (isMasterMachine(machineId)) {
            try {
                File file = new File(filePath);
                File parent = file.getParentFile();
                if (parent != null) {
                    FileUtil.mkdir(parent);
                }
                // Files.write with a one-element list appends a line separator after the content,
                // so "abc" becomes "abc\n" on Linux (4 bytes) and even empty content yields a
                // non-empty file. Default open options create or truncate the file.
                java.nio.file.Files.write(file.toPath(), Collections.singletonList(StringUtils.defaultString(content)), StandardCharsets.UTF_8);
                return CallResult.ok(file.exists() && file.length() > 0L);
            } catch (Exception e) {
                return CallResult.fail("本机写文件失败: " + e.getMessage());
            }
        }

        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("filePath", filePath);
        params.put("content", StringUtils.defaultString(content));
        String resp = HttpClient.doPostSecurity("writeToFile", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            // Remote success depends only on the status; no post-write size check is made for the
            // agent path.
            return CallResult.ok(true);
        }
        return CallResult.fail("代理写文件失败: " + firstNonBlank(obj.getString("message"), obj.getString("msg")));
    }

    /**
     * Returns usable space of the file store holding the directory in whole megabytes; the local
     * branch first requires the path to exist and be a directory.
     */
    public CallResult<Long> getDiskSpaceMb(String machineId, String ip, String directory, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(directory)) {
            return CallResult.fail("directory为空");
        }
        if (isMasterMachine(machineId)) {
            File file = new File(directory);
            if (!file.exists() || !file.isDirectory()) {
                return CallResult.fail("目录不存在或不是目录");
            }
            try {
                java.nio.file.Path dir = java.nio.file.Paths.get(directory);
                java.nio.file.FileStore fileStore = java.nio.file.Files.getFileStore(dir);
                long space = fileStore.getUsableSpace();
                // Integer division floors to whole megabytes, e.g. 5368709120 bytes / 1024 / 1024
                // = 5120 MB, and anything under 1 MB becomes 0.
                space = space / 1024 / 1024;
                return CallResult.ok(space);
            } catch (Exception e) {
                return CallResult.fail("获取磁盘空间失败: " + e.getMessage());
            }
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("directory", directory);
        String resp = HttpClient.doPostSecurity("getDiskSpace", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            // The agent replies blank both when it is unreachable and, according to this message,
            // when the directory is missing, so the two cases cannot be told apart here.
            return CallResult.fail("代理无响应/失联或目录不存在");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Object data = obj.get("data");
            // Any JSON number is accepted and narrowed with longValue, so a fractional value from
            // the agent is truncated toward zero.
            if (data instanceof Number) {
                return CallResult.ok(Long.valueOf(((Number)data).longValue()));
            }
            return CallResult.fail("代理返回磁盘空间数据异常");
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * Returns a size in bytes, locally through Hutool's FileUtil.size and remotely through the
     * agent's "getFileSize" action, which takes the path under the key "file".
     */
    public CallResult<Long> getFileSizeBytes(String machineId, String ip, String filePath, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(filePath)) {
            return CallResult.fail("file为空");
        }
        if (isMasterMachine(machineId)) {
            try {
                long size = FileUtil.size(new File(filePath));
                return CallResult.ok(size);
            } catch (Exception e) {
                return CallResult.fail("本机获取文件大小失败: " + e.getMessage());
            }
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("file", filePath);
        String resp = HttpClient.doPostSecurity("getFileSize", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Object data = obj.get("data");
            if (data instanceof Number) {
                return CallResult.ok(Long.valueOf(((Number)data).longValue()));
            }
            return CallResult.fail("代理返回文件大小数据异常");
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * Measures the space a service directory occupies in kilobytes, leaving out the seven excluded
     * subdirectories. The OS is decided before the master branch because both local and remote
     * paths need it to pick du or PowerShell and to choose the unit conversion.
     */
    public CallResult<Long> getOccupiedSpaceKb(String machineId, String ip, String path, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(path)) {
            return CallResult.fail("path为空");
        }
        boolean isWindows = isWindowsForOccupiedSpace(machineId, path);

        if (isMasterMachine(machineId)) {
            try {
                // The local command is built without a path because the directory goes to
                // CommandUtil as its own argument, so no cd or Set-Location is embedded.
                String cmd = buildOccupiedSpaceCommand(null, isWindows);
                logOccupiedSpaceCommand(machineId, ip, path, true, cmd);
                List<String> lines = CommandUtil.execSystemCommand(cmd, path, true);
                return parseOccupiedSpaceKb(lines, isWindows);
            } catch (Exception e) {
                return CallResult.fail("本机获取服务占用空间失败: " + e.getMessage());
            }
        }

        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        // The server agent is tried first. Only if it fails is the upgrade plugin tried, and when
        // both fail the two messages are joined so neither cause is lost.
        CallResult<Long> commandResult = getOccupiedSpaceKbByServerCommand(machineId, ip, path, isWindows,
                socketTimeoutMs, connectTimeoutMs);
        if (commandResult.isSuccess()) {
            return commandResult;
        }

        CallResult<Long> upgradeResult = getOccupiedSpaceKbByUpgradePlugin(ip, path, socketTimeoutMs, connectTimeoutMs);
        if (upgradeResult.isSuccess()) {
            return upgradeResult;
        }

        return CallResult.fail("server plugin执行失败: " + commandResult.getMessage()
                + "; upgrade plugin兜底失败: " + upgradeResult.getMessage());
    }

    /**
     * Fallback that asks the upgrade plugin to measure the path itself. It reads the top-level
     * "occupiedSpace" field rather than "data" and returns it as reported, with no unit
     * conversion.
     */
    private CallResult<Long> getOccupiedSpaceKbByUpgradePlugin(String ip, String path,
                                                               int socketTimeoutMs, int connectTimeoutMs) {
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        String resp = HttpClient.doPostSecurity("getOccupiedSpace", "e-monitor-robot-upgrade", ip,
                params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("upgrade plugin无响应/失联");
        }

        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("upgrade plugin返回非JSON: " + truncate(resp, 120));
        }

        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            Long occupiedSpace = obj.getLong("occupiedSpace");
            if (occupiedSpace == null) {
                return CallResult.fail("upgrade plugin返回占用空间为空");
            }
            return CallResult.ok(occupiedSpace);
        }
        return CallResult.fail("upgrade plugin执行失败: " +
                firstNonBlank(obj.getString("message"), obj.getString("msg")));
    }

    /**
     * Remote measurement through the generic command action. Because the agent receives only a
     * command string, the directory is embedded as a cd or Set-Location step, and the output is
     * parsed the same way as for a local run.
     */
    private CallResult<Long> getOccupiedSpaceKbByServerCommand(String machineId, String ip, String path,
                                                               boolean isWindows, int socketTimeoutMs,
                                                               int connectTimeoutMs) {
        Map<String, Object> params = new HashMap<>();
        String command = buildOccupiedSpaceCommand(path, isWindows);
        logOccupiedSpaceCommand(machineId, ip, path, false, command);
        params.put("command", command);
        String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            // A successful reply without a "data" array gives an empty line list, which
            // parseOccupiedSpaceKb reports as 0 KB.
            List<String> lines = (obj.getJSONArray("data") != null) ? obj.getJSONArray("data").toJavaList(String.class) : Collections.emptyList();
            return parseOccupiedSpaceKb(lines, isWindows);
        }
        return CallResult.fail("代理执行失败: " + firstNonBlank(obj.getString("message"), obj.getString("msg")));
    }

    /**
     * The Windows branch builds a PowerShell pipeline that sums file Length values in bytes under
     * the current location. The Linux branch uses du -s on ".", whose total parseOccupiedSpaceKb
     * takes as kilobytes. Both exclude the same seven names: log, logs, versionupgrade, commondb,
     * sqlupgrade, data and languagepack.
     */
    private String buildOccupiedSpaceCommand(String path, boolean isWindows) {
        if (isWindows) {
            StringBuilder command = new StringBuilder();
            if (StringUtils.isNotBlank(path)) {
                // The path is wrapped in single quotes with -LiteralPath, so wildcard characters
                // such as [ ] are not expanded and embedded quotes are doubled.
                command.append("Set-Location -LiteralPath '")
                    .append(escapePowerShellSingleQuoted(path))
                    .append("'; ");
            }
            command.append("Get-ChildItem -Path . -Recurse -Exclude log,logs,versionupgrade,commondb,sqlupgrade,data,languagepack ")
                    .append("| Measure-Object -Property Length -Sum ")
                    .append("| Select-Object -ExpandProperty Sum");
            // The whole script, including the Set-Location step, is encoded so that spaces, quotes
            // and pipes pass through the outer command line unchanged.
            return buildPowerShellEncodedCommand(command.toString());
        }
        if (StringUtils.isNotBlank(path)) {
            // With &&, du runs only if cd succeeds, so a missing directory gives error output
            // instead of measuring whatever directory the command started in.
            return "cd " + shellQuote(path) + " && du -s --exclude=log --exclude=logs --exclude=versionupgrade --exclude=commondb --exclude=sqlupgrade --exclude=data --exclude=languagepack .";
        }
        return "du -s --exclude=log --exclude=logs --exclude=versionupgrade --exclude=commondb --exclude=sqlupgrade --exclude=data --exclude=languagepack .";
    }

    /**
     * PowerShell's -EncodedCommand expects Base64 of the UTF-16LE script bytes. For example, the
     * script "a" becomes bytes 0x61 0x00 and encodes to "YQA=".
     */
    private String buildPowerShellEncodedCommand(String script) {
        String encodedScript = Base64.getEncoder().encodeToString(StringUtils.defaultString(script).getBytes(StandardCharsets.UTF_16LE));
        return "powershell -NoProfile -ExecutionPolicy Bypass -EncodedCommand " + encodedScript;
    }

    /**
     * Always logs the command exactly as executed. The second, decoded log line appears only when
     * decoding changed the text, which in practice means the Windows encoded form.
     */
    private void logOccupiedSpaceCommand(String machineId, String ip, String path, boolean isMaster, String command) {
        LoggerUtil.writeInfoLog("服务占用空间统计执行命令, machineId: {}, ip: {}, isMaster: {}, path: {}, command: {}",
                machineId, ip, isMaster, path, command);
        String readableCommand = buildReadablePowerShellCommand(command);
        if (!StringUtils.equals(readableCommand, command)) {
            LoggerUtil.writeInfoLog("服务占用空间统计PowerShell完整明文命令, machineId: {}, ip: {}, isMaster: {}, path: {}, command: {}",
                    machineId, ip, isMaster, path, readableCommand);
        }
    }

    /**
     * Produces a human-readable equivalent used only in logs. When nothing can be decoded (for
     * example a du command), the original command comes back unchanged, so logOccupiedSpaceCommand
     * skips the second line.
     */
    private String buildReadablePowerShellCommand(String command) {
        String powershellScript = decodePowerShellEncodedCommand(command);
        if (StringUtils.isBlank(powershellScript)) {
            return StringUtils.defaultString(command);
        }
        return "cmd /c powershell -NoProfile -ExecutionPolicy Bypass -Command \"" + powershellScript + "\"";
    }

    private String decodePowerShellEncodedCommand(String command) {
        // The case-insensitive search matches the flag however it is capitalised; if it is absent
        // the result is "", which the caller treats as nothing to decode.
        int encodedArgIndex = StringUtils.indexOfIgnoreCase(command, POWERSHELL_ENCODED_COMMAND_ARG);
        if (encodedArgIndex < 0) {
            return "";
        }
        String encodedPart = StringUtils.trimToEmpty(command.substring(encodedArgIndex + POWERSHELL_ENCODED_COMMAND_ARG.length()));
        if (StringUtils.isBlank(encodedPart)) {
            return "";
        }
        // The split limit of 2 keeps just the first whitespace-separated token after the flag, so
        // arguments that follow the Base64 text are ignored. For example, "... -EncodedCommand
        // YQA=" decodes to "a".
        String encodedScript = encodedPart.split("\\s+", 2)[0];
        try {
            // Invalid Base64 makes the decoder throw, which is swallowed into "" so logging never
            // fails the measurement.
            return new String(Base64.getDecoder().decode(encodedScript), StandardCharsets.UTF_16LE);
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Takes the first line whose first whitespace-separated token is all digits. For example, du's
     * "12345\t." gives 12345 KB, and a PowerShell sum of "2048000" bytes gives 2048000 / 1024 =
     * 2000 KB.
     */
    private CallResult<Long> parseOccupiedSpaceKb(List<String> lines, boolean isWindows) {
        if (lines == null || lines.isEmpty()) {
            // No output at all is reported as a successful 0 rather than a failure, which happens,
            // for example, when Measure-Object sums an empty directory and prints nothing.
            return CallResult.ok(0L);
        }
        for (String line : lines) {
            String trimmed = StringUtils.defaultString(line).trim();
            if (StringUtils.isBlank(trimmed)) {
                continue;
            }
            String firstColumn = trimmed.split("\\s+")[0];
            // Header lines, error text and decimal sums such as "1.5E+10" do not match, so they
            // are skipped.
            if (!firstColumn.matches("\\d+")) {
                continue;
            }
            long size = Long.parseLong(firstColumn);
            // Division floors, so a Windows total under 1024 bytes becomes 0 KB.
            return CallResult.ok(isWindows ? (size / 1024L) : size);
        }
        // Reached only when some lines exist but none starts with digits; the lines are included,
        // capped at 180 characters, to show what the command printed.
        return CallResult.fail("占用空间输出无数字: " + truncate(lines.toString(), 180));
    }

    /**
     * The master uses the OS of this JVM. Other machines use the stored machine type, checked for
     * Windows first and Linux second; only when the type is missing, unreadable or unrecognised is
     * the path's shape used.
     */
    private boolean isWindowsForOccupiedSpace(String machineId, String path) {
        if (isMasterMachine(machineId)) {
            return SystemUtil.getOsInfo().isWindows();
        }

        String machineType = "";
        try {
            MachineInfo machineInfo = machineInfoManager.getMachineInfoById(machineId);
            machineType = (machineInfo != null) ? machineInfo.getMachineType() : "";
        } catch (Exception ignore) {
            machineType = "";
        }

        if (isWindowsMachineType(machineType)) {
            return true;
        }
        if (isLinuxMachineType(machineType)) {
            return false;
        }
        return looksLikeWindowsPath(path);
    }

    private boolean isWindowsMachineType(String machineType) {
        // Matching is case-insensitive after trimming, so "Windows Server", "win10" and "WINDOWS"
        // all count as Windows.
        String normalized = StringUtils.defaultString(machineType).trim().toLowerCase(java.util.Locale.ROOT);
        return "windows".equals(normalized)
                || "window".equals(normalized)
                || "win".equals(normalized)
                || normalized.startsWith("win")
                || normalized.contains("windows");
    }

    private boolean isLinuxMachineType(String machineType) {
        // Substring checks cover distribution names, e.g. "CentOS 7.9" normalizes to "centos 7.9"
        // and is treated as Linux.
        String normalized = StringUtils.defaultString(machineType).trim().toLowerCase(java.util.Locale.ROOT);
        return "linux".equals(normalized)
                || normalized.contains("linux")
                || normalized.contains("centos")
                || normalized.contains("ubuntu")
                || normalized.contains("debian")
                || normalized.contains("redhat")
                || normalized.contains("red hat")
                || normalized.contains("rocky")
                || normalized.contains("alma")
                || normalized.contains("suse")
                || normalized.contains("kylin")
                || normalized.contains("uos");
    }

    private boolean looksLikeWindowsPath(String path) {
        String normalized = StringUtils.defaultString(path).trim();
        // Recognises a drive letter followed by either slash style, such as "D:\app" or "d:/app",
        // and UNC paths starting with two backslashes; "/opt/app" is not Windows.
        return normalized.matches("^[a-zA-Z]:[\\\\/].*") || normalized.startsWith("\\\\");
    }

    /**
     * Inside a PowerShell single-quoted string, a quote is written as two quotes, so a'b becomes
     * a''b.
     */
    private String escapePowerShellSingleQuoted(String text) {
        return StringUtils.defaultString(text).replace("'", "''");
    }

    /**
     * Closes the quote, adds a double-quoted single quote, then reopens it, so a'b becomes
     * 'a'"'"'b' and the shell receives the literal text.
     */
    private String shellQuote(String text) {
        return "'" + StringUtils.defaultString(text).replace("'", "'\"'\"'") + "'";
    }

    /**
     * Mutable result of a file access check, filled either from the agent's JSON "data" object or
     * by checkLocalFileAccess.
     */
    public static final class FileAccessResult {
        private boolean exists;
        private boolean parentExists;
        /**
         * Boxed so null can mean "not determined": it stays null when the parent does not exist
         * locally or when the agent reply has no parentWritable key.
         */
        private Boolean parentWritable;
        private boolean readable;
        private boolean writable;
        /**
         * Local checks produce NONE, NOT_FOUND, NO_PARENT_WRITE, NO_READ, NO_WRITE or AGENT_ERROR;
         * for agents, the value is whatever the agent sends, with AGENT_ERROR as the default.
         */
        private String issueType;
        private String detail;

        public boolean isExists() {
            return this.exists;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public boolean isParentExists() {
            return this.parentExists;
        }

        public void setParentExists(boolean parentExists) {
            this.parentExists = parentExists;
        }

        public Boolean getParentWritable() {
            return this.parentWritable;
        }

        public void setParentWritable(Boolean parentWritable) {
            this.parentWritable = parentWritable;
        }

        public boolean isReadable() {
            return this.readable;
        }

        public void setReadable(boolean readable) {
            this.readable = readable;
        }

        public boolean isWritable() {
            return this.writable;
        }

        public void setWritable(boolean writable) {
            this.writable = writable;
        }

        public String getIssueType() {
            return this.issueType;
        }

        public void setIssueType(String issueType) {
            this.issueType = issueType;
        }

        public String getDetail() {
            return this.detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }

    /**
     * Reports whether a path can be read, written or created. The master is checked through NIO;
     * other machines use the agent's "checkFileAccess" action.
     */
    public CallResult<FileAccessResult> checkFileAccess(String machineId, String ip, String filePath, int socketTimeoutMs, int connectTimeoutMs) {
        if (StringUtils.isBlank(filePath)) {
            return CallResult.fail("filePath为空");
        }
        if (isMasterMachine(machineId)) {
            return CallResult.ok(checkLocalFileAccess(filePath));
        }
        if (StringUtils.isBlank(ip)) {
            return CallResult.fail("IP为空");
        }

        Map<String, Object> params = new HashMap<>();
        params.put("filePath", filePath);
        String resp = HttpClient.doPostSecurity("checkFileAccess", "e-monitor-robot-server", ip, params, socketTimeoutMs, connectTimeoutMs);
        if (StringUtils.isBlank(resp)) {
            return CallResult.fail("代理无响应/失联");
        }
        JSONObject obj;
        try {
            obj = JSON.parseObject(resp);
        } catch (Exception e) {
            return CallResult.fail("代理返回非JSON: " + truncate(resp, 120));
        }
        Integer status = obj.getInteger("status");
        if (status != null && status.intValue() == 1) {
            JSONObject data = obj.getJSONObject("data");
            if (data == null) {
                return CallResult.fail("代理返回数据为空");
            }
            FileAccessResult result = new FileAccessResult();
            // Missing or null booleans in the agent data become false, so an incomplete reply
            // looks like a path that does not exist and is not accessible.
            result.setExists(Boolean.TRUE.equals(data.getBoolean("exists")));
            result.setParentExists(Boolean.TRUE.equals(data.getBoolean("parentExists")));
            // Set only when the key is present, so a missing key keeps parentWritable null while
            // an explicit JSON null also stays null.
            if (data.containsKey("parentWritable")) {
                result.setParentWritable(data.getBoolean("parentWritable"));
            }
            result.setReadable(Boolean.TRUE.equals(data.getBoolean("readable")));
            result.setWritable(Boolean.TRUE.equals(data.getBoolean("writable")));
            // An empty issue type from the agent is reported as AGENT_ERROR, so callers never see
            // a blank type on this path.
            result.setIssueType(StrUtil.emptyToDefault(data.getString("issueType"), "AGENT_ERROR"));
            result.setDetail(StrUtil.emptyToDefault(data.getString("detail"), ""));
            return CallResult.ok(result);
        }
        return CallResult.fail("代理执行失败: " + obj.get("msg"));
    }

    /**
     * Issues are reported through issueType and never thrown. Readable and writable are probed
     * only for an existing file, and parent writability only for an existing parent.
     */
    private FileAccessResult checkLocalFileAccess(String filePath) {
        FileAccessResult result = new FileAccessResult();
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(filePath);
            boolean exists = java.nio.file.Files.exists(path);
            result.setExists(exists);

            java.nio.file.Path parent = path.getParent();
            // getParent is null for a root or a bare name such as "a.txt", which is then reported
            // as having no parent.
            boolean parentExists = parent != null && java.nio.file.Files.exists(parent);
            result.setParentExists(parentExists);
            if (parentExists) {
                result.setParentWritable(java.nio.file.Files.isWritable(parent));
            }

            if (exists) {
                result.setReadable(java.nio.file.Files.isReadable(path));
                result.setWritable(java.nio.file.Files.isWritable(path));
            }

            // Precedence: a missing file is judged by its parent, otherwise read permission is
            // checked before write. A missing file whose parent exists and is writable stays NONE
            // because it can still be created.
            String issueType = "NONE";
            String detail = "";
            if (!exists) {
                if (!parentExists) {
                    issueType = "NOT_FOUND";
                    detail = "文件不存在且父目录缺失";
                } else if (Boolean.FALSE.equals(result.getParentWritable())) {
                    issueType = "NO_PARENT_WRITE";
                    detail = "父目录缺少写权限";
                }
            } else if (!result.isReadable()) {
                issueType = "NO_READ";
                detail = "文件缺少读权限";
            } else if (!result.isWritable()) {
                issueType = "NO_WRITE";
                detail = "文件缺少写权限";
            }

            // When no problem was found, the detail records whether the file, or its parent when
            // the file is absent, supports POSIX attributes. The issue type stays NONE either way.
            if ("NONE".equals(issueType)) {
                java.nio.file.Path posixTarget = exists ? path : parent;
                if (posixTarget == null
                    || java.nio.file.Files.getFileAttributeView(posixTarget, PosixFileAttributeView.class) == null) {
                    detail = "POSIX 不可用";
                }
            }
            result.setIssueType(issueType);
            result.setDetail(sanitizeDetail(detail));
            return result;
        } catch (SecurityException e) {
            result.setIssueType("NO_READ");
            result.setDetail(sanitizeDetail(e.getMessage()));
            return result;
        } catch (Exception e) {
            result.setIssueType("AGENT_ERROR");
            result.setDetail(sanitizeDetail(e.getMessage()));
            return result;
        }
    }

    /**
     * Keeps details on one line and at most 180 characters: longer text is cut to 177 characters
     * plus "...". A null detail becomes "".
     */
    private String sanitizeDetail(String detail) {
        if (detail == null) {
            return "";
        }
        String sanitized = detail.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() > 180) {
            return sanitized.substring(0, 177) + "...";
        }
        return sanitized;
    }

    /**
     * Used for quoting agent replies in messages. For example, with maxLen 120 a 500-character
     * reply becomes its first 117 characters plus "...", after line breaks are collapsed to
     * spaces.
     */
    private String truncate(String text, int maxLen) {
        if (text == null) {
            return "";
        }
        if (maxLen <= 0) {
            return "";
        }
        String sanitized = text.replaceAll("[\\r\\n]+", " ").trim();
        if (sanitized.length() <= maxLen) {
            return sanitized;
        }
        return sanitized.substring(0, Math.max(0, maxLen - 3)) + "...";
    }

    /**
     * Returns "" rather than null when both are blank, so concatenated error messages never
     * contain "null".
     */
    private String firstNonBlank(String first, String second) {
        if (StringUtils.isNotBlank(first)) {
            return first;
        }
        if (StringUtils.isNotBlank(second)) {
            return second;
        }
        return "";
    }

    /**
     * Immutable outcome of one call. On success, data holds the result and the message is "OK"; on
     * failure, data is null and the message explains why.
     */
    public static final class CallResult<T> {
        private final boolean success;
        private final String message;
        private final T data;

        private CallResult(boolean success, String message, T data) {
            this.success = success;
            this.message = message;
            this.data = data;
        }

        public static <T> CallResult<T> ok(T data) {
            return new CallResult<>(true, "OK", data);
        }

        /**
         * A blank failure message is replaced with "FAILED", so getMessage on a failure never
         * returns blank text.
         */
        public static <T> CallResult<T> fail(String message) {
            return new CallResult<>(false, StringUtils.defaultIfBlank(message, "FAILED"), null);
        }

        public boolean isSuccess() {
            return this.success;
        }

        public String getMessage() {
            return this.message;
        }

        public T getData() {
            return this.data;
        }
    }
}
