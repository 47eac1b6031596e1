package weaver.monitor.bean;

import lombok.Data;

/**
 * SQL Server 告警检查的一条结果：近 3 天是否有完整备份（back 为 1 或 0）、日志已用 MB，或一张大表（GB）。
 */
@Data
public class SqlServerDataDTO {
    private String back;
    private String lognum;
    private String tableName;
    private String schemaName;
    private String sizegb;
}
