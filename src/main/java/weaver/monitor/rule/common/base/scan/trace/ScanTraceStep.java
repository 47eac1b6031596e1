/*
 * Holds one judgement made at a pipeline phase by a named component, with optional input and
 * output values, and formats it as a single line.
 */
package weaver.monitor.rule.common.base.scan.trace;

/**
 * 匹配步骤（值对象）
 *
 * 记录单次匹配判定的完整信息：
 * 在哪个阶段(phase)、由谁(componentName)判定、结果(passed)、
 * 原因(detail)、输入输出（input/output）
 */
public class ScanTraceStep {

    /** 匹配阶段 */
    private ScanTracePhase phase;

    /** 组件名称（适配器名/规则名/校验器名） */
    private String componentName;

    /** 匹配结果：是否通过 */
    private boolean passed;

    /** 原因/详情 */
    private String detail;

    /** 输入值（正则模式、PID、路径片段等） */
    private String input;

    /** 输出值（提取到的PID、路径等） */
    private String output;

    /**
     * Leaves input and output null; the six-argument form chains here and then sets them.
     */
    public ScanTraceStep(ScanTracePhase phase, String componentName,
                         boolean passed, String detail) {
        this.phase = phase;
        this.componentName = componentName;
        this.passed = passed;
        this.detail = detail;
    }

    public ScanTraceStep(ScanTracePhase phase, String componentName,
                         boolean passed, String detail,
                         String input, String output) {
        this(phase, componentName, passed, detail);
        this.input = input;
        this.output = output;
    }

    // ==================== Getters ====================

    public ScanTracePhase getPhase() {
        return phase;
    }

    public String getComponentName() {
        return componentName;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getDetail() {
        return detail;
    }

    public String getInput() {
        return input;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        // Input is never printed, and output only when non-null: phase RULE_PID, component X,
        // failed, detail no match and no output gives [RulePid:X] FAIL - no match, and adding
        // output 123 appends → 123.
        return String.format("[%s:%s] %s - %s%s",
                phase.getDisplayName(),
                componentName,
                passed ? "PASS" : "FAIL",
                detail,
                output != null ? " → " + output : "");
    }
}
