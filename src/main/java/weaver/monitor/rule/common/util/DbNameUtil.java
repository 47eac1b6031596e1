package weaver.monitor.rule.common.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

/**
 * 从数据库连接取当前库名：有 catalog（MySQL、PostgreSQL 等）取 catalog，否则取当前 schema（Oracle 等，即用户名）
 */
public class DbNameUtil {

    private DbNameUtil() {
    }

    public static String getDatabaseName(Connection connection) throws SQLException {
        String name = connection.getCatalog();
        if (StringUtils.isBlank(name)) {
            name = connection.getSchema();
        }
        if (StringUtils.isBlank(name)) {
            name = connection.getMetaData().getUserName();
        }
        return name;
    }
}
