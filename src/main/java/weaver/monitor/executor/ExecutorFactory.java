package weaver.monitor.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称取得线程池：同名取同一个池，线程以池名命名。
 */
public class ExecutorFactory {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> Executors.newFixedThreadPool(size, threadFactory(n)));
    }

    public static ExecutorService getCachedThreadPool(String name) {
        return POOLS.computeIfAbsent(name, n -> Executors.newCachedThreadPool(threadFactory(n)));
    }

    /**
     * 单线程，队列只留一个任务，再来的任务丢弃
     */
    public static ExecutorService getSingleDiscardPolicyThreadExecutor(String name) {
        return getFixedDiscardPolicyThreadPool(name, 1);
    }

    /**
     * 固定线程数，任务满时丢弃新任务
     */
    public static ExecutorService getFixedDiscardPolicyThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, n -> new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1), threadFactory(n), new ThreadPoolExecutor.DiscardPolicy()));
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
