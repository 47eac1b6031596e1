package weaver.monitor.common;

import java.io.File;

/**
 * 运维平台运行目录。根目录取设置 monitor.root（系统属性或环境变量 MONITOR_ROOT），默认为工作目录；
 * conf、db、log、app 在根目录下。
 */
public class RuntimeUtil {
    public static final String E_MONITOR_ROOT_PATH = new File(System.getProperty("monitor.root",
            System.getenv().getOrDefault("MONITOR_ROOT", System.getProperty("user.dir")))).getAbsolutePath();

    public static String getMonitorPath() {
        return E_MONITOR_ROOT_PATH;
    }

    public static String getMonitorConf() {
        return dir(E_MONITOR_ROOT_PATH, "conf");
    }

    public static String getWebAppRootPath() {
        return dir(E_MONITOR_ROOT_PATH, "app");
    }

    public static String getMonitorAppConf() {
        return dir(getWebAppRootPath(), "conf");
    }

    public static String getExtConfigFilePath() {
        return getMonitorConf();
    }

    public static String getAnsibleConfPath() {
        return dir(getMonitorConf(), "ansible");
    }

    public static String getCmdPath() {
        return dir(getWebAppRootPath(), "cmd");
    }

    public static String getTmpPath() {
        return dir(E_MONITOR_ROOT_PATH, "tmp");
    }

    public static String getAppDownLoadPath() {
        return dir(getWebAppRootPath(), "download");
    }

    public static String getThreadInfoPath() {
        return dir(getWebAppRootPath(), "data" + File.separator + "thread");
    }

    public static String getDumpDirPath() {
        return dir(getWebAppRootPath(), "data" + File.separator + "dump");
    }

    /**
     * 结束进程及其子进程
     */
    public static void destroy(Process process) {
        if (process == null) {
            return;
        }
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private static String dir(String parent, String child) {
        File file = new File(parent, child);
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
