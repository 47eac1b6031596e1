/*
 * Warns when firewalld on a CentOS Linux host rejects TCP port 40003, but only in a setup with at
 * least two enabled machines. The static block reads /etc/os-release once at class load and caches
 * whether it contains "centos". Any read failure leaves the flag false, which turns the check off.
 * check() runs two shell commands in order: a firewalld status query, then a port query. It
 * returns a warning carrying the local machine's IP and the current time, or null for every other
 * outcome, including exceptions.
 */
package weaver.monitor.rule.common.mainWarning;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.mainWarning.vo.MainWarningVO;
import weaver.monitor.util.UtilShell;

public class MainWarnigMonitorPortHelper {

    private static Logger logger = Logger.getLogger(MainWarnigMonitorPortHelper.class);

    private static boolean isCentOS = false;

    static {
        // The match is case-sensitive on lowercase "centos", and non-Linux hosts skip the read
        // entirely.
        try {
            if (SystemUtils.IS_OS_LINUX) {
                // 读取 /etc/os-release 文件
                isCentOS = FileUtil.readString(new File("/etc/os-release"), "utf-8").contains("centos");
            }
        } catch (Exception e) {
        }

    }


    public static MainWarningVO check() {
        try {
            if (!(SystemUtils.IS_OS_LINUX && isCentOS)) {
                return null;
            }
            // A single-node setup, with fewer than two enabled machines, is never checked.
            if (MachineInfoManager.getInstance().getEnableMachineInfo().size() < 2) return null;
            List<String> statusCmds = new ArrayList<>();
            statusCmds.add("systemctl");
            statusCmds.add("status");
            statusCmds.add("firewalld");
            String statusRs = UtilShell.getInstance().doLinuxShell(statusCmds, null, "\\n", 60L * 1000L, "checkFirewalld");
            // A missing firewalld service ("not be found"), or an "Active:" line that contains
            // "dead", means no firewall is filtering, so the status is logged and no warning is
            // raised.
            if (statusRs.contains("not be found") || Arrays.stream(statusRs.split("\n")).anyMatch(line -> line.contains("Active:") && line.contains("dead"))) {
                logger.info("防火墙检查结果：{}", statusRs);
                return null;
            }

            List<String> cmds = new ArrayList<>();
            cmds.add("firewall-cmd");
            cmds.add("--query-port=40003/tcp");

            String rsLines = UtilShell.getInstance().doLinuxShell(cmds, null, "\\n", 60L * 1000L, "checkFirewalld");

            // Only an exact "no" reply raises a warning, after trimming and removing literal
            // backslash-n sequences; a null, "yes" or any other text returns null.
            if (rsLines == null || !rsLines.trim().replace("\\n", "").equals("no")) {
                return null;
            }
            return MainWarningVO.builder().warn_name("运维平台端口被防火墙拦截")
                    .EVENT_DESC("运维平台主程序服务器(" + MachineInfoManager.getInstance().getLocalMachine().getIp() + ")40003端口被防火墙拦截")
                    .IP(MachineInfoManager.getInstance().getLocalMachine().getIp())
                    .INFO_TIME(System.currentTimeMillis()).build();

        } catch (Exception e) {
            logger.error("运维平台端口防火墙检测异常，error", e);
            return null;
        }
    }

}
