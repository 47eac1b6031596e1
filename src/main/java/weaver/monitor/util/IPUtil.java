package weaver.monitor.util;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import cn.hutool.core.lang.Validator;
import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;

/**
 * 本机地址与 IP、端口的判断。IPv6 地址在 ssh/ansible 中写作 [addr]。
 */
public class IPUtil {
    private static final Logger logger = Logger.getLogger(IPUtil.class);

    /**
     * 平台是否按 IPv6 部署（设置 useipv6）
     */
    public static boolean useIpv6() {
        return "1".equals(PlatformConfigHelper.useipv6);
    }

    /**
     * ip 是否为本机地址（含回环地址）
     */
    public static boolean decideIp(String ip) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(formatIp(ip));
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 本机已启用网卡上的地址，不含回环与链路本地地址；按 IPv6 部署时取 IPv6 地址，否则取 IPv4 地址
     */
    public static List<String> getInnerIps() {
        List<String> ips = new ArrayList<>();
        boolean ipv6 = useIpv6();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    boolean family = ipv6 ? address instanceof Inet6Address : address instanceof Inet4Address;
                    if (family && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        ips.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            logger.error("读取本机网卡地址失败", e);
        }
        return ips;
    }

    /**
     * 去掉 IPv6 地址两侧的 [] 和网卡后缀（%eth0），IPv4 原样返回
     */
    public static String formatIp(String ip) {
        if (ip == null) {
            return null;
        }
        String result = ip.trim();
        if (result.startsWith("[") && result.endsWith("]")) {
            result = result.substring(1, result.length() - 1);
        }
        int zone = result.indexOf('%');
        if (zone > 0 && result.contains(":")) {
            result = result.substring(0, zone);
        }
        return result;
    }

    /**
     * 是否为合法的 IPv4 或 IPv6 地址；withBrackets 为 true 时也接受 [IPv6] 写法
     */
    public static boolean isIp(String ip, boolean withBrackets) {
        if (StringUtils.isBlank(ip)) {
            return false;
        }
        String value = ip.trim();
        if (withBrackets && value.startsWith("[") && value.endsWith("]")) {
            return Validator.isIpv6(value.substring(1, value.length() - 1));
        }
        return Validator.isIpv4(value) || Validator.isIpv6(value);
    }

    /**
     * 1-65535 的整数
     */
    public static boolean isPort(String port) {
        if (!StringUtils.isNumeric(port) || port.length() > 5) {
            return false;
        }
        int value = Integer.parseInt(port);
        return value >= 1 && value <= 65535;
    }
}
