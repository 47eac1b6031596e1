/*
 * Enumerates the four outcomes a backup check can record.
 */
package weaver.monitor.rule.common.systemBakup.detect;

/**
 * 备份巡检状态
 */
public enum BackupCheckStatus {
    PASS,
    WARN,
    FAIL,
    SKIP
}
