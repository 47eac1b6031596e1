/*
 * Names the checkpoints of the scan matching pipeline at which a process line can be passed or
 * filtered, each with a short display name.
 */
package weaver.monitor.rule.common.base.scan.trace;

/**
 * 扫描追踪阶段枚举
 *
 * 定义扫描匹配管线中的各个关键阶段，
 * 每个阶段对应一个匹配判定点，用于追踪"哪个阶段过滤了进程行"。
 */
public enum ScanTracePhase {
    /** 扫描模式检测 */
    SCAN_MODE("ScanMode"),
    /** 适配器过滤 */
    ADAPTER_FILTER("AdapterFilter"),
    /** PID匹配 */
    RULE_PID("RulePid"),
    /** 路径/命令行匹配 */
    RULE_SERVER_PATH("RuleServerPath"),
    /** 扩展属性匹配 */
    RULE_WEB_CONF("RuleWebConf"),
    /** Builder验证 */
    BUILDER_VALIDATION("BuilderValidation"),
    /** 安装检测（基线检测判定已安装）*/
    INSTALL_CHECK("InstallCheck");

    private final String displayName;

    ScanTracePhase(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 获取阶段显示名称
     *
     * @return 显示名称
     */
    public String getDisplayName() {
        // Printed inside the brackets of ScanTraceStep.toString, for example RulePid.
        return displayName;
    }
}
