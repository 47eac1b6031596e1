package weaver.monitor.rule.common.db;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 按驱动、url、用户名缓存的 Druid 连接池，同一组参数只建一个池
 */
public class DruidDataSourceManager {

    private static final Map<String, DruidDataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private DruidDataSourceManager() {
    }

    public static DataSource getDataSource(String driver, String url, String username, String password) {
        return DATA_SOURCES.compute(driver + "|" + url + "|" + username, (key, existing) -> {
            if (existing != null && Objects.equals(existing.getPassword(), password)) {
                return existing;
            }
            if (existing != null) {
                existing.close();
            }
            DruidDataSource dataSource = new DruidDataSource();
            dataSource.setDriverClassName(driver);
            dataSource.setUrl(url);
            dataSource.setUsername(username);
            dataSource.setPassword(password);
            // 连不上时立即报错，不在后台反复重试
            dataSource.setMaxWait(10000);
            dataSource.setBreakAfterAcquireFailure(true);
            dataSource.setConnectionErrorRetryAttempts(0);
            return dataSource;
        });
    }
}
