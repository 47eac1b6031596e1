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
import java.util.function.Function;

/**
 * 按名称取得线程池：同名取同一个池（已关闭的池换新），线程以池名命名。
 */
public class ExecutorFactory {
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static ExecutorService getFixedThreadPool(String name, int size) {
        return pool(name, n -> Executors.newFixedThreadPool(Math.max(1, size), threadFactory(n)));
    }

    public static ExecutorService getCachedThreadPool(String name) {
        return pool(name, n -> Executors.newCachedThreadPool(threadFactory(n)));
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
        return pool(name, n -> new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1), threadFactory(n), new ThreadPoolExecutor.DiscardPolicy()));
    }

    private static ExecutorService pool(String name, Function<String, ExecutorService> create) {
        return POOLS.compute(name, (n, p) -> p == null || p.isShutdown() ? create.apply(n) : p);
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
