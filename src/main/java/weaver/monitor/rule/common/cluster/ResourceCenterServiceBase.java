package weaver.monitor.rule.common.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.rule.common.util.AnsibleUtil;
import weaver.monitor.util.SpringContextUtil;
import weaver.monitor.websocket.SendWsProcessor;

/**
 * 资源中心（机器总览）页面：机器变化后把启用的机器列表推送给页面。
 * 运维平台主节点排在最前，并且只在写入主机清单（完成机器码收集）后显示。
 */
public class ResourceCenterServiceBase {
    private static final String MASTER_MACHINE_NAME = "运维平台主节点";

    private static class ResourceCenterServiceBaseHolder {
        private static final ResourceCenterServiceBase HOLDER = new ResourceCenterServiceBase();
    }

    public static ResourceCenterServiceBase getInstance() {
        return ResourceCenterServiceBaseHolder.HOLDER;
    }

    private ResourceCenterServiceBase() {
    }

    public void flushResourceCenter() {
        List<Map<String, Object>> machines = SpringContextUtil.getBean(JdbcTemplate.class)
                .queryForList("select * from MACHINE_INFO where enable='1' order by sort_order");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> machine : machines) {
            if (MASTER_MACHINE_NAME.equals(machine.get("machine_name"))) {
                if (StringUtils.isNotEmpty(AnsibleUtil.getAnsibleInfoByIp((String) machine.get("ip")))) {
                    result.add(0, machine);
                }
            } else {
                result.add(machine);
            }
        }
        SendWsProcessor.getInstance().sendWebsocket("resourceCenterSocket", "machineInfo", result);
    }
}
