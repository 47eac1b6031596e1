package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 MySQL 数据源（dbSetting.db_name）的告警检查结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MysqlDataWaring {
    private String mysqlName;
    private List<MysqlDataDTO> mysqlData;
}
