/*
 * Rewrites the host part of a URL using key-to-domain pairs from a properties file in the monitor
 * app's config directory. The file is read once, on the first replace call, and the map is kept
 * for the life of the process. A missing or unreadable file gives an empty map, which is cached
 * too, so replace then returns every URL unchanged.
 */
package weaver.monitor.rule.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.util.PropUtil;

public class DomainMappingUtil {

    /**
     * 配置文件名
     */
    private static final String CONFIG_FILE_NAME = "domain-mapping.properties";

    /**
     * 域名映射配置缓存: key -> value
     */
    private static volatile Map<String, String> domainMapping = null;

    /**
     * Guards the one-time load in getDomainMapping.
     */
    private static final Object lock = new Object();


    public static String replace(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        Map<String, String> mapping = getDomainMapping();
        if (mapping == null || mapping.isEmpty()) {
            return url;
        }

        // 尝试从URL中提取主机和端口部分
        String hostPort = extractHostPort(url);
        if (hostPort == null) {
            return url;
        }

        // 将主机和端口部分的冒号替换为@符号再转换
        String hostAtPort = hostPort.replaceFirst(":", "@");

        // 尝试匹配 主机@端口 格式
        String domain = mapping.get(hostAtPort);
        if (domain != null) {
            return url.replaceFirst(Pattern.quote(hostPort), domain);
        }

        // 尝试匹配 主机:端口 （不转换）
        domain = mapping.get(hostPort);
        if (domain != null) {
            return url.replaceFirst(Pattern.quote(hostPort), domain);
        }

        // 尝试只匹配主机部分
        String host = extractHost(hostPort);
        if (host != null) {
            domain = mapping.get(host);
            if (domain != null) {
                return url.replaceFirst(Pattern.quote(host), domain);
            }
        }

        return url;
    }

    /**
     * 获取域名映射配置
     */
    private static Map<String, String> getDomainMapping() {
        // The volatile field plus a second check inside the lock means one thread loads the file
        // and every thread sees the finished map.
        if (domainMapping != null) {
            return domainMapping;
        }

        synchronized (lock) {
            if (domainMapping != null) {
                return domainMapping;
            }

            domainMapping = loadMapping();
            return domainMapping;
        }
    }

    /**
     * 加载域名映射配置
     */
    private static Map<String, String> loadMapping() {
        Map<String, String> mapping = new HashMap<>();

        try {
            // 获取配置文件路径
            String configPath = RuntimeUtil.getMonitorAppConf() + File.separator + CONFIG_FILE_NAME;
            File configFile = new File(configPath);

            if (!configFile.exists()) {
                return mapping;
            }

            // 使用 PropUtil 加载 properties 文件
            Properties properties = PropUtil.getProperties(configFile);

            // 转换为 Map<String, String>
            for (Object key : properties.keySet()) {
                // Keys and values are trimmed, and pairs with an empty side are dropped.
                String k = ((String) key).trim();
                String v = properties.getProperty((String) key).trim();
                if (!k.isEmpty() && !v.isEmpty()) {
                    mapping.put(k, v);
                }
            }

        } catch (Exception e) {
            // 配置加载失败，返回空映射
        }

        return mapping;
    }

    /**
     * 从URL中提取主机和端口部分
     * 例如：从 "http://192.168.47.32:8000/platform/..." 中提取 "192.168.47.32:8000"
     */
    private static String extractHostPort(String url) {
        if (url == null) {
            return null;
        }

        // 匹配 :// 之后到第一个 / 之前的部分（可能包含用户名密码、主机和端口）
        Pattern pattern = Pattern.compile("(?<=://)([^/]+)");
        Matcher matcher = pattern.matcher(url);

        // The match covers the whole authority, including any user:password@ prefix. A URL without
        // "://" gives null, and replace returns it unchanged.
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * 从主机端口字符串中提取主机部分
     * 例如：从 "192.168.47.32:8000" 中提取 "192.168.47.32"
     */
    private static String extractHost(String hostPort) {
        if (hostPort == null) {
            return null;
        }

        // 处理IPv6地址
        if (hostPort.startsWith("[")) {
            // For a bracketed IPv6 host the port follows "]:", e.g. "[::1]:8080" gives "[::1]".
            // Without a port the whole string is the host.
            int idx = hostPort.lastIndexOf("]:");
            if (idx > 0) {
                return hostPort.substring(0, idx + 1);
            }
            return hostPort;
        }

        // 处理IPv4或域名
        int idx = hostPort.lastIndexOf(":");
        // idx > 0 leaves a string with no colon, or one starting with a colon, unchanged as the
        // host.
        if (idx > 0) {
            return hostPort.substring(0, idx);
        }

        return hostPort;
    }

}
