package weaver.monitor.rule.common.template;

import weaver.monitor.rule.template.ExecutableTemplate;

/**
 * 按 cron 表达式调度的规则，表达式在登记规则时给出。
 */
public abstract class CronScheduleRuleTemplate extends ExecutableTemplate {
}
