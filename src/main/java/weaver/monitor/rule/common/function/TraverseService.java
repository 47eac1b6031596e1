package weaver.monitor.rule.common.function;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import weaver.monitor.log.Logger;

/**
 * 对一组数据逐个执行操作：依次执行，或各自一个线程同时执行并等全部结束
 */
public class TraverseService<T> {
    private static final Logger logger = Logger.getLogger(TraverseService.class);

    public <E extends T> void traverseSync(List<E> datas, Consumer<E> consumer) {
        for (E data : datas) {
            consumer.accept(data);
        }
    }

    /**
     * 同时执行，全部结束（或等待超过 timeoutSeconds 秒）后返回；单个数据的异常只记录日志
     */
    public <E extends T> void traverseAsynSyncEnd(String name, long timeoutSeconds, List<E> datas, Consumer<E> consumer) {
        if (datas.isEmpty()) {
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(datas.size(), runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        CountDownLatch latch = new CountDownLatch(datas.size());
        for (E data : datas) {
            executor.execute(() -> {
                try {
                    consumer.accept(data);
                } catch (Exception e) {
                    logger.error("{}执行异常", name, e);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            if (!latch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                logger.error("{}等待超时（{}秒）", name, timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            executor.shutdown();
        }
    }
}
