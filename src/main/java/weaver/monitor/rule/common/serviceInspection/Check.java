package weaver.monitor.rule.common.serviceInspection;

import java.util.List;
import java.util.Map;

/**
 * 对一批巡检项做检查并保存结果，返回按检查项目汇总的结果。
 */
public interface Check {

    Map<String, Object> check(List<Config> cfs);
}
