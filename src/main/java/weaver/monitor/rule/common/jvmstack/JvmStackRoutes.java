package weaver.monitor.rule.common.jvmstack;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import weaver.monitor.core.RuleScheduler;

/**
 * 启动时登记 jstack 采集规则。规则按运行次数计采集周期（applog.conf 的 jstackPeriod 毫秒数 / 1000），
 * 所以每秒调度一次。
 */
@Component
public class JvmStackRoutes implements ApplicationRunner {

    private static final long JSTACK_COLLECT_INTERVAL = 1000L;

    private final RuleScheduler scheduler;

    public JvmStackRoutes(RuleScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void run(ApplicationArguments args) {
        scheduler.schedule(new JVMStackCollectRule(), JSTACK_COLLECT_INTERVAL);
    }
}
