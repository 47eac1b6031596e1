package weaver.monitor.rule.template;

/**
 * 按固定间隔调度的规则，间隔在登记规则时给出。
 */
public abstract class SimpleScheduleExecutableTemplate extends ExecutableTemplate {
}
