package weaver.monitor.monitorX.bean;

import lombok.Data;

/**
 * 服务 JVM 内存与 GC 的一次采样（表 JVM_MEM_INFO）：Survivor、Eden、老年代、永久代/元空间的容量与使用量，
 * Young/Full GC 次数与耗时。
 */
@Data
public class MemInfo {
    /**
     * 采样时间（毫秒）
     */
    private long currentTime;
    private long sCommitted;
    private long sUsed;
    private long eCommitted;
    private long eUsed;
    private long tCommitted;
    private long tUsed;
    private long pCommitted;
    private long pUsed;
    private long mc;
    private long mu;
    private long yGC;
    private long yGCT;
    private long fGC;
    private long fGCT;
    private int ctype;
}
