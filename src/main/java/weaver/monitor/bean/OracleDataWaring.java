package weaver.monitor.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个 Oracle 数据源（dbSetting.db_name）的告警检查结果：用量类结果在 oracleData，账号过期提示在 userMessages。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OracleDataWaring {
    private String oracleName;
    private List<OracleDataDTO> oracleData;
    private List<String> userMessages;
}
