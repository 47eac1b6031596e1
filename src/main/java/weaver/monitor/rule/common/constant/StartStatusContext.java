package weaver.monitor.rule.common.constant;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * E10 服务自己写出的启动状态文件 {rootdir}/WEB-INF/classes/weaver-app-stats.properties：
 * state 为 starting（启动中）、started（启动完成）或 failed（启动失败），pid 为写出该状态的进程，failedReason 为失败原因。
 */
public class StartStatusContext {
    private static final String STATS_FILE = "/WEB-INF/classes/weaver-app-stats.properties";

    private static final String STARTING = "starting";
    private static final String STARTED = "started";
    private static final String FAILED = "failed";

    private StartStatusContext() {
    }

    private static String getByConfig(ServerInfo serverInfo, String key) {
        String content = RemoteFileUtil.read(new File(serverInfo.getRootdir(), STATS_FILE).getAbsolutePath(), serverInfo.getMachineInfo().getId());
        if (content == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(content));
        } catch (IOException e) {
            return null;
        }
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    public static String getServerStataByConfig(ServerInfo serverInfo) {
        return getByConfig(serverInfo, "state");
    }

    public static String getServerPidByConfig(ServerInfo serverInfo) {
        return getByConfig(serverInfo, "pid");
    }

    public static String getServerReasonByConfig(ServerInfo serverInfo) {
        return getByConfig(serverInfo, "failedReason");
    }

    public static boolean isStarting(String state) {
        return StringUtils.equalsIgnoreCase(state, STARTING);
    }

    public static Boolean isStartFailed(String state) {
        return StringUtils.equalsIgnoreCase(state, FAILED);
    }

    public static boolean isStartSuccess(String state) {
        return StringUtils.equalsIgnoreCase(state, STARTED);
    }

    /**
     * 是否还要等待：状态文件未读到、不是本次启动的进程（pid 不同）写出的，或仍在启动中
     */
    public static boolean waitString(String state, String pid, String serverPid) {
        return state == null || pid == null || !pid.equals(serverPid) || isStarting(state);
    }
}
