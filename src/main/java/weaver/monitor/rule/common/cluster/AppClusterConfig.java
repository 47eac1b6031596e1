package weaver.monitor.rule.common.cluster;

import java.util.List;

import weaver.monitor.util.IPUtil;

/**
 * 本机在集群中的地址：平台所用的本机内网 IP，取本机第一块启用网卡的地址，没有时为 127.0.0.1。
 */
public class AppClusterConfig {

    private static final String LOOPBACK = "127.0.0.1";

    private volatile String localIntranetIpUse;

    private AppClusterConfig() {
    }

    private static class AppClusterConfigHolder {
        private static final AppClusterConfig INSTANCE = new AppClusterConfig();
    }

    public static AppClusterConfig getInstance() {
        return AppClusterConfigHolder.INSTANCE;
    }

    public String getLOCAL_INTRANET_IP_USE() {
        if (localIntranetIpUse == null) {
            List<String> innerIps = IPUtil.getInnerIps();
            localIntranetIpUse = innerIps.isEmpty() ? LOOPBACK : innerIps.get(0);
        }
        return localIntranetIpUse;
    }
}
