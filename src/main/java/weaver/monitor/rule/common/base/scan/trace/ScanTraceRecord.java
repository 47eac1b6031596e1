/*
 * Collects the trace of one process line through the matching pipeline. Steps are appended in
 * order, and the first failing step decides a FILTERED result, while markMatched and markError set
 * the outcome directly. toTraceString renders the whole record as a multi-line log block.
 */
package weaver.monitor.rule.common.base.scan.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个进程行的完整追踪记录（值对象）
 *
 * 记录一行 ps 输出经过完整匹配管线的结果：
 * - 该行被哪个规则组遍历到
 * - 依次经过哪个匹配阶段、每个阶段的判定结果
 * - 最终是被过滤还是匹配成功，以及原因
 */
public class ScanTraceRecord {

    /** 原始进程行字符串 */
    private String processLine;

    /** 所属规则组名称 */
    private String ruleGroupName;

    /** 匹配的适配器名称 */
    private String adapterName;

    /** 最终结果：MATCHED / FILTERED / ERROR */
    private String finalResult;

    /** 过滤/错误原因 */
    private String filterReason;

    /** 匹配步骤链 */
    private List<ScanTraceStep> steps;

    public ScanTraceRecord(String processLine) {
        this.processLine = processLine;
        this.steps = new ArrayList<ScanTraceStep>();
    }

    /**
     * 添加匹配步骤
     *
     * @param step 匹配步骤
     */
    public void addStep(ScanTraceStep step) {
        this.steps.add(step);

        // 如果步骤失败，自动设置过滤结果
        if (!step.isPassed() && finalResult == null) {
            this.finalResult = "FILTERED";
            this.filterReason = step.toString();
        }
    }

    /**
     * 标记为匹配成功
     */
    public void markMatched() {
        // Leaves filterReason as it was; toTraceString hides any reason when the result is
        // MATCHED.
        this.finalResult = "MATCHED";
    }

    /**
     * 标记为错误
     *
     * @param error 错误信息
     */
    public void markError(String error) {
        // Overrides any earlier result, including FILTERED or MATCHED, and replaces the reason
        // with the error text.
        this.finalResult = "ERROR";
        this.filterReason = error;
    }

    // ==================== Getters ====================

    public String getProcessLine() {
        return processLine;
    }

    public String getRuleGroupName() {
        return ruleGroupName;
    }

    public void setRuleGroupName(String ruleGroupName) {
        this.ruleGroupName = ruleGroupName;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public String getFinalResult() {
        return finalResult;
    }

    public String getFilterReason() {
        return filterReason;
    }

    public List<ScanTraceStep> getSteps() {
        // Returns the record's own list, so changes made through it change the record.
        return steps;
    }

    /**
     * 生成人类可读的追踪记录
     *
     * @return 追踪记录描述字符串
     */
    public String toTraceString() {
        // Lines over 120 characters are cut: a 150-character line shows its first 120 characters
        // followed by ..., while a line of exactly 120 is shown whole.
        StringBuilder sb = new StringBuilder();
        // 截取进程行前120字符避免日志过长
        String linePreview = processLine.length() > 120
                ? processLine.substring(0, 120) + "..."
                : processLine;

        sb.append("━━━ 进程行: ").append(linePreview).append("\n");

        // 规则组信息
        if (ruleGroupName != null) {
            sb.append("    规则组: ").append(ruleGroupName).append("\n");
        }

        // 适配器信息
        if (adapterName != null) {
            sb.append("    适配器: ").append(adapterName).append("\n");
        }

        // 匹配步骤
        for (ScanTraceStep step : steps) {
            // Each step is prefixed with ✓ when it passed and ✗ when it failed, in the order the
            // steps were added.
            sb.append("    ").append(step.isPassed() ? "✓" : "✗")
                    .append(" ").append(step.toString()).append("\n");
        }

        // 最终结果
        sb.append("    结果: ").append(finalResult != null ? finalResult : "PENDING");
        // A result that is still null prints PENDING; the reason is shown for FILTERED, ERROR or
        // pending records but not for MATCHED.
        if (filterReason != null && !"MATCHED".equals(finalResult)) {
            sb.append(" | 原因: ").append(filterReason);
        }

        return sb.toString();
    }
}
