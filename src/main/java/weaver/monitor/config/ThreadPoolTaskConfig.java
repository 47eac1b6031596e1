package weaver.monitor.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 后台任务线程池：normal 用于添加服务器时的检测，taskExecutor 用于代理操作等异步任务
 */
@Configuration
public class ThreadPoolTaskConfig {

    @Bean(name = "normal")
    public ThreadPoolTaskExecutor normal() {
        return executor("normal-");
    }

    @Bean(name = "taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        return executor("taskExecutor-");
    }

    private static ThreadPoolTaskExecutor executor(String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(20);
        executor.setMaxPoolSize(200);
        executor.setQueueCapacity(100000);
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.initialize();
        return executor;
    }
}
