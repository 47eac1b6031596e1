package com.sd.wyx.utils;

import com.alibaba.druid.pool.DruidDataSource;
import com.sd.wyx.log.Logger;
import com.sd.wyx.log.LoggerType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Druid pools for the databases a sync reads and writes, and DDL execution on them. One pool is
 * kept per driver, url, user, password and name, so repeated calls share it.
 */
public class DBUtil {

    private static final Logger sqlLogger = Logger.getLogger(LoggerType.SPLIT_SERVER_SQL_LOGGER);

    private static final Map<String, DruidDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private DBUtil() {
    }

    public static DataSource createdDataSource(String driver, String url, String username, String password, String datasourceName) {
        String key = driver + "\n" + url + "\n" + username + "\n" + password + "\n" + datasourceName;
        return DATA_SOURCES.computeIfAbsent(key, k -> {
            DruidDataSource dataSource = new DruidDataSource();
            if (StringUtils.isNotBlank(driver)) {
                dataSource.setDriverClassName(driver);
            }
            dataSource.setUrl(url);
            dataSource.setUsername(username);
            dataSource.setPassword(password);
            if (StringUtils.isNotBlank(datasourceName)) {
                dataSource.setName(datasourceName);
            }
            dataSource.setInitialSize(0);
            dataSource.setMaxActive(20);
            dataSource.setMaxWait(30000);
            // A database that cannot be reached fails the call instead of blocking it.
            dataSource.setFailFast(true);
            dataSource.setConnectionErrorRetryAttempts(1);
            dataSource.setBreakAfterAcquireFailure(false);
            return dataSource;
        });
    }

    public static void executeDDLSql(String sql, DataSource dataSource) throws SQLException {
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            statement.execute(sql);
            sqlLogger.debug("执行:{}", sql);
        }
    }
}
