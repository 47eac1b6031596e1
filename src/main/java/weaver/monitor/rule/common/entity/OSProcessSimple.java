package weaver.monitor.rule.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 操作系统进程的简要信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OSProcessSimple {
    private Integer processID;
    private String name;
    /** 可执行文件路径 */
    private String path;
    private String commandLine;
    /** 进程启动时间（毫秒） */
    private long startTime;
    private boolean running;
}
