package weaver.monitor.rule.common.ui.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.constant.InstallConfigConstant;
import weaver.monitor.rule.common.ui.bean.DbSslProp;

/**
 * Plain JDBC to the databases of the installed services. Connections are the caller's to close.
 */
public class JdbcUtil {

    /** install.properties: 1 or true turns on SSL for MySQL connections */
    private static final String OPEN_DB_SSL = "openDbSSL";

    private static final String KEY_STORE_PATH = "keyStorPath";

    private static final String KEY_STORE_PASSWORD = "keyStorePassword";

    /**
     * Loads the driver class when one is named. Returns null, after logging, when the connection
     * cannot be made.
     */
    public static Connection getConnection(String driver, String username, String password, String url) {
        try {
            if (StringUtils.isNotBlank(driver)) {
                Class.forName(driver);
            }
            return DriverManager.getConnection(url, username, password);
        } catch (Exception e) {
            LogUtil.writeErrorLog("conn", "获取数据库连接失败，url=" + url + "，原因：", e);
            return null;
        }
    }

    /**
     * Connects with the url alone (an embedded database), trying again retryTimes times after a
     * failure. Returns null, after logging, when no try succeeds.
     */
    public static Connection getConnectionByUrl(int retryTimes, String url) {
        for (int i = 0; ; i++) {
            try {
                return DriverManager.getConnection(url);
            } catch (SQLException e) {
                if (i >= retryTimes) {
                    LogUtil.writeErrorLog("conn", "获取数据库连接失败，url=" + url + "，原因：", e);
                    return null;
                }
            }
        }
    }

    /**
     * Returns null, after logging, when the query fails.
     */
    public static ResultSet excuteQuery(Connection connection, String sql) {
        try {
            return executeQuery(connection, sql);
        } catch (SQLException e) {
            LogUtil.writeErrorLog("conn", "执行sql失败，sql=" + sql + "，原因：", e);
            return null;
        }
    }

    public static ResultSet executeQuery(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement.executeQuery();
    }

    public static boolean isOpenDbSSL() {
        String open = InstallConfigConstant.getValue(OPEN_DB_SSL);
        return "1".equals(open) || "true".equalsIgnoreCase(open);
    }

    /**
     * The trust store of the SSL connection, from install.properties.
     */
    public static DbSslProp getDbSslProp() {
        DbSslProp dbSslProp = new DbSslProp();
        dbSslProp.setKeyStorPath(InstallConfigConstant.getValue(KEY_STORE_PATH));
        dbSslProp.setKeyStorePassword(InstallConfigConstant.getValue(KEY_STORE_PASSWORD));
        return dbSslProp;
    }
}
