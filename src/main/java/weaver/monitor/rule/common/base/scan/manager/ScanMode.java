package weaver.monitor.rule.common.base.scan.manager;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.util.UtilShell;

/**
 * 扫描模式：在本机执行一条列出进程的命令（Linux 用 /bin/sh，Windows 用 cmd.exe），
 * 例如 "ps -eo user,pid,args"。定义在 app/conf/scan/scanMode.json，由 ScanModeManager 读取。
 */
public class ScanMode {

    public static final String SCAN_MODE_NAME = "scanModeName";

    public static final String SCAN_MODE_COMMAND_TEMPLATE = "scanModeCommandTemplate";

    /**
     * 命令最长执行时间（毫秒），超时后返回已读到的输出
     */
    private static final long SCAN_TIMEOUT = 60 * 1000L;

    private final String scanModeName;

    private final String scanModeCommandTemplate;

    public ScanMode(String scanModeName, String scanModeCommandTemplate) {
        this.scanModeName = scanModeName;
        this.scanModeCommandTemplate = scanModeCommandTemplate;
    }

    /**
     * 执行命令，返回全部输出（各行以换行连接）；命令无法启动时为 null
     */
    public Object getScanResult() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return UtilShell.getInstance().doWindowsBatHasResponse(scanModeCommandTemplate, SCAN_TIMEOUT, "");
        }
        return UtilShell.getInstance().doLinuxShell(scanModeCommandTemplate, null, "\n", SCAN_TIMEOUT, "");
    }

    public String getScanModeName() {
        return scanModeName;
    }

    public String getScanModeCommandTemplate() {
        return scanModeCommandTemplate;
    }
}
