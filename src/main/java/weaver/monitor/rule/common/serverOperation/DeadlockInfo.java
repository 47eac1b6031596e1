package weaver.monitor.rule.common.serverOperation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个死锁中的线程：线程名、状态、等待的锁、持有该锁的线程和线程栈
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeadlockInfo {
    private Long threadId;
    private String threadName;
    private String threadState;
    private String lockName;
    private String lockOwnerName;
    private String stack;
}
