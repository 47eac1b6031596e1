package weaver.monitor.rule.common.base.scan.manager;

import java.util.List;

import lombok.Data;

/**
 * 扫描规则组（app/conf/scan/scanRuleGroup.json 中的一项，由 ScanRuleGroupManager 读取）：
 * 组名、服务名、服务类型、依次执行的扫描规则名、依赖的组，以及启停脚本与其执行目录（可含 ${serverDir}、${serverName}）。
 */
@Data
public class ScanRuleGroup {
    private String scanRuleGroupName;
    private String serverName;
    private String serverType;
    private List<String> scanRules;
    private List<ScanRuleGroup> depScanRuleGroups;
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
}
