package weaver.monitor.rule.common.serverOperation;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 运维平台进程中的死锁
 */
public class DeadlockHelper {

    private DeadlockHelper() {
    }

    private static class DeadlockHelperHolder {
        private static final DeadlockHelper HOLDER = new DeadlockHelper();
    }

    public static DeadlockHelper getInstance() {
        return DeadlockHelperHolder.HOLDER;
    }

    /**
     * 处于死锁中的线程，没有死锁时为空
     */
    public List<DeadlockInfo> handleDeadlock() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] ids = threadMXBean.findDeadlockedThreads();
        List<DeadlockInfo> deadlocks = new ArrayList<>();
        if (ids == null) {
            return deadlocks;
        }
        for (ThreadInfo thread : threadMXBean.getThreadInfo(ids, true, true)) {
            if (thread == null) {
                continue;
            }
            deadlocks.add(DeadlockInfo.builder().threadId(thread.getThreadId()).threadName(thread.getThreadName())
                    .threadState(thread.getThreadState().name()).lockName(thread.getLockName()).lockOwnerName(thread.getLockOwnerName())
                    .stack(Arrays.stream(thread.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n"))).build());
        }
        return deadlocks;
    }
}
