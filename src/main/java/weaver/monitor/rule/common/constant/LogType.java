package weaver.monitor.rule.common.constant;

/**
 * 业务日志的类型。LoggerUtil.writeBizLog 按类型名的小写写入各自的日志文件（如 image.log）。
 */
public enum LogType {
    /** 执行的系统命令 */
    COMMAND,
    /** 镜像的编译、导出与推送 */
    IMAGE
}
