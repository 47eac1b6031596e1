/*
 * Builds lists of "host:port" addresses for the RabbitMQ management interface, taking hosts from
 * the server-machine records and port settings from install packages or system settings. The
 * Windows path reads the management port from a PowerShell install script, while the non-Windows
 * path reads it from an Ansible YAML file and also appends server-info entries and addresses from
 * settings. getRabbitMqManageHostAuto chooses between the two by the current operating system, so
 * callers normally need only that method.
 */
package weaver.monitor.rule.common.ui.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.constant.InstallConstant;
import weaver.monitor.rule.common.constant.PortConstant;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.manage.ServerMachineManager;
import weaver.monitor.util.YamlUtil;

public class AroundUtil {

    /**
     * Merges three sources into one list in a fixed order: machine records with the YAML port,
     * server-info records with port 15672, then the comma-separated rabbitMqUrl setting;
     * duplicates are not removed.
     */
    public static List<String> getRabbitMqManageHost() {
        List<String> hosts = new ArrayList<>();
        // Any failure here (missing YAML, wrong types, a null vars map) is printed and swallowed,
        // so the later sources are still added.
        try {
            List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("around_server", "rabbitmq", 4);
            String rabbitYmlPath = InstallConstant.PACKAGE_PATH + "ansible-" + "rabbitmq" + File.separator + "rabbitmq" + ".yml";
            // Expects the YAML root to be a list whose first element holds a "vars" map, as in an
            // Ansible play file.
            List<LinkedHashMap> propList = (List<LinkedHashMap>) YamlUtil.getObject(new File(rabbitYmlPath));
            Object vars = propList.get(0).get("vars");
            LinkedHashMap<String, Object> propMap = (LinkedHashMap<String, Object>) vars;
            Integer managementPort = (Integer) propMap.get("rabbitmq_management_port");
            // A missing rabbitmq_management_port key falls back to the default constant instead of
            // producing "ip:null".
            if (managementPort == null) {
                managementPort = PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL;
            }
            for (Map<String, Object> map : mapList) {
                String ip = (String) map.get("ip");
                hosts.add(ip + ":" + managementPort);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<ServerInfo> around_server = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByType("around_server");
        for (ServerInfo serverInfo : around_server) {
            if ("rabbitmq".equals(serverInfo.getServerName())) {
                String ip = serverInfo.getMachineInfo().getIp();
                // These entries always use port 15672 and ignore the YAML port.
                hosts.add(ip + ":15672");
            }
        }
        
        // 添加从配置文件读取的RabbitMQ地址
        String rabbitMqUrl = SystemSetting.getProperty("rabbitMqUrl");
        if (!StringUtils.isEmpty(rabbitMqUrl)) {
            // Each entry is trimmed and blank entries are skipped, so "a:15672, ,b" yields
            // "a:15672" and "b"; entries are added as written, with no port added.
            String[] urls = rabbitMqUrl.split(",");
            for (String url : urls) {
                url = url.trim();
                if (!StringUtils.isEmpty(url)) {
                    // 添加配置文件中的地址

                        hosts.add(url);
                        // 提取IP用于日志
                        String ip = url.contains(":") ? url.split(":")[0] : url;
                        System.out.println("从配置文件读取的RabbitMQ IP地址: " + ip);

                    
                }
            }
        }
        
        return hosts;
    }

    /**
     * Keeps the default management port unless the install script holds a parseable value; unlike
     * the non-Windows path, it uses only machine records.
     */
    public static List<String> getRabbitMqManageHostForWin() {
        List<Map<String, Object>> mapList = ServerMachineManager.getInstance().queryHostByTypeAndName("around_server", "rabbitmq", 4);
        String redis_install_conf = InstallConstant.PACKAGE_PATH + "windows-" + "rabbitmq" + File.separator + "install_conf.ps1";
        Integer mPort = PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL;
        if (new File(redis_install_conf).exists() && new File(redis_install_conf).isFile()) {
            BufferedReader reader = null;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(redis_install_conf);
                reader = new BufferedReader(fileReader);
                String line = reader.readLine();
                while (line != null) {
                    // The line must start exactly with the prefix, so indented or spaced lines are
                    // ignored; a line "$RABBITMQ_MANAGE_PORT=15673" splits into two parts and sets
                    // the port to 15673.
                    if (line.startsWith("$RABBITMQ_MANAGE_PORT=")) {
                        String[] split = line.split("=");
                        if (split.length > 1 && !"".equals(split[1]) && split[1] != null) {
                            try {
                                // If several lines match, the last parseable one wins; a value
                                // with quotes or trailing spaces fails to parse and stops the
                                // scan, leaving the port found so far.
                                mPort = Integer.valueOf(split[1]);
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                    line = reader.readLine();

                }
                // Closing happens only on the normal path; an IOException while reading goes
                // straight to the catch.
                reader.close();
                fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> hosts = new ArrayList<>();
        for (Map<String, Object> map : mapList) {
            String ip = (String) map.get("ip");
            hosts.add(ip + ":" + mPort);
        }
        return hosts;
    }

    public static List<String> getRabbitMqManageHostAuto() {
        // Chooses by the OS this JVM runs on, not by the OS of the RabbitMQ hosts.
        if (SystemUtils.IS_OS_WINDOWS) {
            return getRabbitMqManageHostForWin();
        } else {
            return getRabbitMqManageHost();
        }
    }
}
