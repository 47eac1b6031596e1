package weaver.monitor.rule.common.upgrade.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.util.SpringContextUtil;

/**
 * JDBC connections from the settings maps of UpDBUtils (keys driver, url, username, password),
 * and table lookups in the E10 database of a service, in the common database and in the
 * platform's own database.
 */
public class UpDBHelper {

    public static Connection getConnection(Map<String, String> dbparamsMap) throws SQLException {
        String driver = dbparamsMap.get("driver");
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("数据库驱动不存在：" + driver, e);
        }
        return DriverManager.getConnection(dbparamsMap.get("url"), dbparamsMap.get("username"), dbparamsMap.get("password"));
    }

    public boolean judgeExsitTableInEc(String tableName, String serverId) throws Exception {
        try (Connection conn = new UpDBUtils().getConnection(serverId)) {
            return existsTable(conn, tableName);
        }
    }

    public boolean judgeExsitTableInCommondb(String tableName) throws Exception {
        try (Connection conn = new UpDBUtils().getCommondbConnection()) {
            return existsTable(conn, tableName);
        }
    }

    public boolean judgeExsitTableInEm(String tableName) {
        JdbcTemplate jdbcTemplate = SpringContextUtil.getBean(JdbcTemplate.class);
        return jdbcTemplate.execute((ConnectionCallback<Boolean>) conn -> existsTable(conn, tableName));
    }

    /**
     * Databases keep unquoted names in upper case (Oracle, DM, H2) or lower case (PostgreSQL), so
     * the name is looked up as given and in both cases, in the connection's catalog.
     */
    private static boolean existsTable(Connection conn, String tableName) throws SQLException {
        DatabaseMetaData metaData = conn.getMetaData();
        for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
            try (ResultSet rs = metaData.getTables(conn.getCatalog(), null, name, new String[]{"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }
}
