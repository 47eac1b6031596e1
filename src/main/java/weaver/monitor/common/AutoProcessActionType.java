package weaver.monitor.common;

/**
 * 服务异常时自动处理的操作类型。
 */
public enum AutoProcessActionType {
    /**
     * 重启服务
     */
    RESTART_APP
}
