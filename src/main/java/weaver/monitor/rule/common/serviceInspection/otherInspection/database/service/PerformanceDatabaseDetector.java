package weaver.monitor.rule.common.serviceInspection.otherInspection.database.service;

import java.util.List;

import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

/**
 * 一种数据库的性能与运维设置检查：经 serverId 所指服务的数据源连接 OA 数据库，读出各检查项的实际值。
 */
public interface PerformanceDatabaseDetector {

    List<StaticConfig> detect(String serverId);
}
