package weaver.monitor.rule;

import java.util.List;

import lombok.Data;
import weaver.monitor.common.RepairActionType;

/**
 * 一条巡检规则的结果：warning 为是否发现问题，data 为各检查行，repairActionType 为发现问题后的处理方式。
 */
@Data
public class ExamineResult {
    private boolean warning;
    private RepairActionType repairActionType;
    private List data;
}
