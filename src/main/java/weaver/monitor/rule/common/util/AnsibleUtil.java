package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.List;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.cluster.CreateServerService;

/**
 * ansible 的主机清单（conf 下的 connection_hosts，每台服务器一行：ip ansible_host=... ansible_user=...）
 */
public class AnsibleUtil {
    private AnsibleUtil() {
    }

    /**
     * 清单中该 ip 的一行，没有时为空串
     */
    public static String getAnsibleInfoByIp(String ip) {
        File hostsFile = new File(RuntimeUtil.getAnsibleConfPath(), CreateServerService.CONNECTION_HOSTS);
        if (!hostsFile.exists()) {
            return "";
        }
        List<String> lines = FileUtil.getLineContend(hostsFile, "UTF-8");
        for (String line : lines) {
            if (line.trim().startsWith(ip + " ")) {
                return line.trim();
            }
        }
        return "";
    }
}
