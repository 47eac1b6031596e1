package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 SQL Server 数据源（dbSetting.db_name）的告警检查结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlServerDataWaring {
    private String sqlserverName;
    private List<SqlServerDataDTO> sqlServerDataDTOS;
}
