/*
 * Gathers RabbitMQ settings from every registered server whose type is around_server and whose
 * name is rabbitmq, by running shell commands through ExecShellUtil and turning their output into
 * StaticConfig items under the RabbitMQ配置 group. For each such server, config() first collects the
 * memory watermark items parsed by ConfigPraseUtil. It then adds the SSL versions, the management
 * plugin flag, the RabbitMQ version and the LimitNOFILE value from the loader methods, in that
 * order. Each loader returns an empty list when its command gives no usable output, so a missing
 * setting yields no item rather than an error.
 */
package weaver.monitor.rule.common.serviceInspection.config;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.common.ActionType;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;
import weaver.monitor.rule.common.serviceInspection.util.ExecShellUtil;

public class RabbitMqConfigImpl implements Config {

    public static final String CONFIG_PATH = "/etc/rabbitmq/rabbitmq.conf";
    @Override
    public String groupName() {
        return "RabbitMQ配置";
    }

    /**
     * 根据shell命令读取RabbitMQ的配置
     * @return list<StaticConfig>
     */
    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        // Item names registered under RabbitMQService, handed to the parser so it can pick those
        // items out of the status output.
        List<String> list = ConfigRules.getItemsByGroupName("RabbitMQService");
        // 会使用到linux管道符，拼接为正则
        StringJoiner joiner = new StringJoiner("\\|", " '", "' ");
        list.forEach(joiner::add);
        for (ServerInfo serverInfo : ServerInfoManager.getInstance(ActionType.OTHER).getAllServerInfos()) {
            // Other servers are skipped, so with no matching server the result list stays empty.
            if (serverInfo.getServertype().equals("around_server") && serverInfo.getServerName().equals("rabbitmq")) {
                String response = null;
                List<StaticConfig> list1 = new ArrayList<>();
                // Only status lines mentioning vm_memory_high_watermark reach the parser.
                String cmd = "sudo rabbitmqctl status --formatter json | grep vm_memory_high_watermark ";
                String mark = "rabbitmqctl_status";
                response = ExecShellUtil.execShell(serverInfo, cmd, mark);
                list1 = ConfigPraseUtil.praseMqConfigItems(serverInfo, serverInfo.getIpPortServerName(), list, response);
                resultList.addAll(list1);
                //解析openssl配置
                resultList.addAll(loadRabbitMqOpenSSL(serverInfo));
                // 解析rabbitmq plugin配置
                resultList.addAll(loadRabbitMqPlugin(serverInfo));
                // 解析rabbitmq version
                resultList.addAll(loadRabbitMqVersion(serverInfo));
                // 解析容器配置 LimitNOFILE
                resultList.addAll(loadConatinerRabbitConfig(serverInfo));
            }
        }
        return resultList;
    }


    /**
     * 读取cluster_partition_handling配置
     */
    public List<StaticConfig> loadRabbitMqConf(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "sudo rabbitmqctl status --formatter json | grep {cluster_partition_handling, autoheal} ";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if(!StringUtils.isEmpty(response)){
            // Stores the whole grep output as the value, keyed by the literal pattern text, with
            // the machine IP as the first field.
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "{cluster_partition_handling, autoheal}", response));
        }
        return resultList;
    }


    /**
     * 读取安装目录配置
     */
    public List<StaticConfig> loadRabbitMqDefaults(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "sudo rabbitmqctl status --formatter json | grep SYS_PREFIX={{ INSTALL_DIR }} ";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        if(!StringUtils.isEmpty(response)){
            // Stores the raw grep output under install_dir, with the machine IP as the first
            // field.
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "install_dir", response));
        }
        return resultList;
    }

    /**
     * rabbitmqctl eval 'application:get_env(ssl, versions).'
     * 读取ssl版本配置
     */
    public List<StaticConfig> loadRabbitMqOpenSSL(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "sudo rabbitmqctl eval 'application:get_env(ssl, versions).'";
        String mark = "rabbitmqctl";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // Empty output records nothing; otherwise the trimmed output becomes the value, and the
        // literal undefined is replaced by the 000 marker so the item still gets a value to check.
        if(!StringUtils.isEmpty(response)){
            response = response.replace("\\.", "").trim();
            if (!"undefined".equals(response)) {
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_ssl", response));
            } else {
                // 未配置ssl版本时记为000
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_ssl", "000"));
            }
        }
        return resultList;
    }


    public List<StaticConfig> loadRabbitMqVersion(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " rabbitmqctl status | grep RabbitMQ ";
        String mark = " rabbitmqctl status | grep RabbitMQ ";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // Needs a line with RabbitMQ and a colon; the version is the text between the first and
        // second colon, so "RabbitMQ version: 3.8.9" gives 3.8.9.
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && response.contains("RabbitMQ") && response.contains(":")) {
            String version = response.split(":")[1].trim();
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq_version", version));
        }
        return resultList;
    }


    /**
     * rabbitmq plugin是否开启插件
     */
    public List<StaticConfig> loadRabbitMqPlugin(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = "rabbitmq-plugins list";
        String mark = "sh";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);
        // Empty output records nothing; non-empty output always records either true or false for
        // the plugin item.
        if (!StringUtils.isEmpty(response)) {
            // The plugin counts as enabled only when its line in the listing carries the E or e
            // marker.
            if(Pattern.compile("(?m)^\\s*\\[[Ee][^\\]]*\\]\\s+rabbitmq_management(\\s|$)").matcher(response).find()){
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq.plugin.rabbitmq_management", "true"));
            }else{
                resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "-", "rabbitmq.plugin.rabbitmq_management", "false"));
            }
        }
        return resultList;
    }

    /***
     * 容器配置文件读取
     */
    public List<StaticConfig> loadConatinerRabbitConfig(ServerInfo serverInfo) {
        List<StaticConfig> resultList = new ArrayList<>();
        String cmd = " cat /etc/systemd/system/weaver-docker.service | grep LimitNOFILE ";
        String mark = " cat /etc/systemd/system/weaver-docker.service  | grep LimitNOFILE ";
        String response = ExecShellUtil.execShell(serverInfo, cmd, mark);

        // The value is the text after the first equals sign up to any next one, so
        // LimitNOFILE=1048576 gives 1048576, stored with the unit file path as the file name.
        if (response != null && !response.isEmpty() && !response.contains("No such file or directory") && response.contains("LimitNOFILE")) {
            String value = response.split("=")[1].trim();
            resultList.add(new StaticConfig(serverInfo.getMachineInfo().getIp(), "-", "/etc/systemd/system/weaver-docker.service", "LimitNOFILE", value));
        }
        return resultList;
    }
}
