package weaver.monitor.core;

import java.time.Duration;
import java.time.Instant;

import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.template.CronScheduleRuleTemplate;
import weaver.monitor.rule.template.ExecutableTemplate;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;

/**
 * 规则调度器：按登记的间隔或 cron 调用规则的 process()。
 * 设置 monitor.rule.&lt;规则类名&gt; 可改登记时给出的间隔（毫秒）或 cron。
 */
@Component
public class RuleScheduler {
    private static final Logger logger = Logger.getLogger(RuleScheduler.class);
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
    private final Environment environment;

    public RuleScheduler(Environment environment) {
        this.environment = environment;
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("rule-");
        scheduler.initialize();
    }

    public void schedule(SimpleScheduleExecutableTemplate rule, long intervalMillis) {
        long interval = Long.parseLong(setting(rule, String.valueOf(intervalMillis)));
        scheduler.scheduleWithFixedDelay(() -> run(rule), Instant.now().plusMillis(interval), Duration.ofMillis(interval));
    }

    public void schedule(CronScheduleRuleTemplate rule, String cron) {
        scheduler.schedule(() -> run(rule), new CronTrigger(setting(rule, cron)));
    }

    private String setting(ExecutableTemplate rule, String defaultValue) {
        return environment.getProperty("monitor.rule." + rule.getClass().getSimpleName(), defaultValue);
    }

    private void run(ExecutableTemplate rule) {
        try {
            rule.process();
        } catch (Throwable t) {
            logger.error("规则执行异常:" + rule.getClass().getName(), t);
        }
    }
}
