package weaver.monitor.common;

/**
 * 巡检发现问题后的处理方式。
 */
public enum RepairActionType {
    /** 按检查结果中的修复说明人工处理 */
    GENERAL
}
