package weaver.monitor.rule.common.entity;

import lombok.Data;

/**
 * 远程执行命令或传送文件的结果
 */
@Data
public class XcShellResult {
    private boolean success;
    private String result;
}
