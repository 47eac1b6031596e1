package weaver.monitor.rule.common.base.scan.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;

/**
 * 扫描规则组：每组给出服务名、服务类型、依次执行的扫描规则名、依赖的组，以及启停脚本（可含 ${serverDir}、${serverName}）。
 * 组定义在 app/conf/scan/scanRuleGroup.json，为对象数组，字段同 ScanRuleGroup，其中 depScanRuleGroups 写依赖组的名称，例如
 * [{"scanRuleGroupName":"tomcat","serverName":"${serverName}","serverType":"E10_MICRO","scanRules":["pid","serverPath"],
 * "depScanRuleGroups":[],"startServerSh":"${serverDir}/bin/startup.sh","startServerShDir":"${serverDir}/bin",...}]。
 * 文件不存在时用程序自带的定义（见 ScanConfigReader）。init 重新读取，按文件中的顺序保存。
 */
public class ScanRuleGroupManager {

    private static final Logger logger = Logger.getLogger(ScanRuleGroupManager.class);

    private static final String DEP_GROUPS = "depScanRuleGroups";

    private static volatile Map<String, ScanRuleGroup> scanRuleGroups = Collections.emptyMap();

    public static synchronized void init() {
        Map<String, ScanRuleGroup> groups = new LinkedHashMap<>();
        JSONArray array = ScanConfigReader.read("scanRuleGroup.json");
        Map<String, List<String>> depNames = new LinkedHashMap<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            JSONArray deps = (JSONArray) object.remove(DEP_GROUPS);
            ScanRuleGroup group = object.toJavaObject(ScanRuleGroup.class);
            groups.put(group.getScanRuleGroupName(), group);
            depNames.put(group.getScanRuleGroupName(), deps == null ? new ArrayList<>() : deps.toJavaList(String.class));
        }
        for (Map.Entry<String, List<String>> entry : depNames.entrySet()) {
            List<ScanRuleGroup> depGroups = new ArrayList<>();
            for (String depName : entry.getValue()) {
                ScanRuleGroup depGroup = groups.get(depName);
                if (depGroup == null) {
                    logger.warn("扫描规则组{}依赖的组{}不存在", entry.getKey(), depName);
                    continue;
                }
                depGroups.add(depGroup);
            }
            groups.get(entry.getKey()).setDepScanRuleGroups(depGroups);
        }
        scanRuleGroups = groups;
    }

    public static Map<String, ScanRuleGroup> getScanRuleGroups() {
        return scanRuleGroups;
    }

    public static ScanRuleGroup getScanRuleGroupByName(String name) {
        return scanRuleGroups.get(name);
    }
}
