package weaver.monitor.rule.common.entity.cmd;

import lombok.Data;

/**
 * 代理上的一条命令：可执行命令目录中的一项（名称、命令、说明），
 * 或实时命令日志中的一次执行（另有执行时间、退出码与输出）
 */
@Data
public class CommandInfo {
    private String name;
    private String command;
    private String description;
    private String executeTime;
    private Integer exitCode;
    private String output;
}
