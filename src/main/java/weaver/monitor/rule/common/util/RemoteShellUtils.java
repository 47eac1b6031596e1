package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.UtilShell;

/**
 * 远程Shell命令执行工具类
 */
public final class RemoteShellUtils {

    private RemoteShellUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 执行远程Shell命令
     *
     * @param cmd      Shell命令
     * @param mark     标记
     * @param overTime 超时时间
     * @param id       机器信息ID
     */
    public static String executeCommand(String cmd, String mark, long overTime, String id) {
        // Runs with no working directory.
        return executeCommand(null, cmd, mark, overTime, id);
    }

    /**
     * 执行远程Shell命令
     *
     * @param dir      Shell命令执行目录
     * @param cmd      Shell命令
     * @param mark     标记
     * @param overTime 超时时间
     * @param id       机器信息ID
     */
    public static String executeCommand(String dir, String cmd, String mark, long overTime, String id) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
        if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
            // The command is split on every single space, so quotes are not honored. For example,
            // "echo 'a b'" becomes three tokens, and a double space yields an empty token.
            List<String> cmds = new ArrayList<>(Arrays.asList(cmd.split(" ")));
            return UtilShell.getInstance().doLinuxShell(cmds, dir == null ? null : new File(dir), "\n", overTime, mark);
        }
        Map<String, Object> paramMap = new HashMap<>();
        // Remotely the command is sent unsplit, and execPath may be null.
        paramMap.put("shellPath", cmd);
        paramMap.put("execPath", dir);
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("targetPage", "");
        paramMap.put("dataType", "");

        // The timeouts are 600,000 ms (10 minutes) and 5,000 ms. Only an empty reply throws; the
        // status field is not inspected, and data is returned as is.
        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL",
                "e-monitor-robot-server", machineInfo.getIp(), paramMap,
                10 * 60 * 1000, 5 * 1000);
        if (StringUtils.isEmpty(response)) {
            throw new BaseException("500", machineInfo.getIp() + "代理异常");
        }
        return JSON.parseObject(response).getString("data");
    }

    /**
     * 执行远程Shell命令
     *
     * @param dir      Shell命令执行目录
     * @param cmds     Shell命令
     * @param mark     标记
     * @param overTime 超时时间
     * @param id       机器信息ID
     */
    public static String executeCommand(String dir, List<String> cmds, String mark, long overTime, String id) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
        if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
            return UtilShell.getInstance().doLinuxShell(cmds, dir == null ? null : new File(dir), "\n", overTime, mark);
        }
        Map<String, Object> paramMap = new HashMap<>();
        // The list travels as one string, with elements separated by the ##monitor-split## marker.
        paramMap.put("shellPath", String.join("##monitor-split##", cmds));
        paramMap.put("execPath", dir);
        paramMap.put("overTime", overTime);
        paramMap.put("mark", mark);
        paramMap.put("targetPage", "");
        paramMap.put("dataType", "");

        String response = HttpClient.doPostSecurityByIp("EXEC_SCRIPT_NORMAL",
                "e-monitor-robot-server", machineInfo.getIp(), paramMap,
                10 * 60 * 1000, 5 * 1000);
        if (StringUtils.isEmpty(response)) {
            throw new BaseException("500", machineInfo.getIp() + "代理异常");
        }
        return JSON.parseObject(response).getString("data");
    }

    /**
     * Locally the command runs through CommandUtil and the method returns a fixed success text
     * without output. Remotely a blank dir becomes ".", and any status other than 1 throws.
     */
    public static String executeCommandStrict(String dir, String cmd, String mark, long overTime, String id) {
        MachineInfo machineInfo = MachineInfoManager.getInstance().getMachineInfoById(id);
        if (MachineInfoManager.getInstance().isMasterMonitor(id)) {
            if (StringUtils.isBlank(dir)) {
                CommandUtil.execSystemCommand(cmd);
            } else {
                CommandUtil.execSystemCommand(cmd, dir);
            }
            return "执行成功";
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("command", cmd);
        paramMap.put("installPath", StringUtils.defaultIfBlank(dir, "."));

        String response = HttpClient.doPostSecurity("execSystemCommand",
                "e-monitor-robot-server", machineInfo.getIp(), paramMap,
                10 * 60 * 1000, 5 * 1000);
        return parseStrictResponse(response, machineInfo, mark);
    }

    private static String parseStrictResponse(String response, MachineInfo machineInfo, String mark) {
        if (StringUtils.isEmpty(response)) {
            throw new BaseException("500", machineInfo.getIp() + "代理异常");
        }
        JSONObject responseObj = JSON.parseObject(response);
        Integer status = responseObj.getInteger("status");
        String data = responseObj.getString("data");
        // A missing status counts as failure, so a reply without status throws.
        if (status != null && status == 1) {
            return data;
        }
        String msg = responseObj.getString("msg");
        // The message carries mark, the agent's msg and the shortened output for diagnosis.
        throw new BaseException("500", machineInfo.getIp() + "执行命令失败，mark=" + mark
                + "，msg=" + StringUtils.defaultString(msg)
                + "，output=" + abbreviateOutput(data));
    }

    private static String abbreviateOutput(String output) {
        // Null becomes "", and output longer than 4000 characters is cut to 3997 characters plus
        // "...". For example, 5000 characters become 4000.
        return StringUtils.abbreviate(StringUtils.defaultString(output), 4000);
    }
}
