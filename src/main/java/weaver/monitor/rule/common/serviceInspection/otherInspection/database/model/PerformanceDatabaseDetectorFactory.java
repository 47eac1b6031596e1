package weaver.monitor.rule.common.serviceInspection.otherInspection.database.model;

import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.PerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.MysqlPerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.OraclePerformanceDatabaseDetector;
import weaver.monitor.rule.common.serviceInspection.otherInspection.database.service.impl.SqlServerPerformanceDatabaseDetector;

/**
 * 按数据库类型（DBTypeEnum 的 orgindbType，不分大小写）给出检查器；没有对应检查器的类型为 null。
 */
public class PerformanceDatabaseDetectorFactory {

    private PerformanceDatabaseDetectorFactory() {
    }

    public static PerformanceDatabaseDetector createDetector(String dbType) {
        if ("mysql".equalsIgnoreCase(dbType)) {
            return new MysqlPerformanceDatabaseDetector();
        } else if ("oracle".equalsIgnoreCase(dbType)) {
            return new OraclePerformanceDatabaseDetector();
        } else if ("sqlserver".equalsIgnoreCase(dbType)) {
            return new SqlServerPerformanceDatabaseDetector();
        }
        return null;
    }
}
