package weaver.monitor.rule.common.serverOperation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 应用中 CPU 消耗超过下限的一个线程：线程号（系统线程号）、线程名、CPU 占比（0~1）和线程栈
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CPUDataVO {
    private Long tid;
    private String threadName;
    private Float cpuRatio;
    private String stack;
}
