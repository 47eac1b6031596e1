package weaver.monitor.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.api.ErrorCode;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import weaver.monitor.log.Logger;

/**
 * H2 数据库状态自检：启动时（平台数据库为 H2 时）打开数据库并读取 machine_info，
 * 数据库文件损坏时记下损坏恢复标记，BaseDbService 据此用最近的备份恢复数据库。
 */
@Component
public class H2DatabaseHealthChecker {
    private static final Logger logger = Logger.getLogger(H2DatabaseHealthChecker.class);

    private final boolean damageRecoveryMark;

    public H2DatabaseHealthChecker(Environment environment) {
        String url = environment.getProperty("spring.datasource.url", "");
        damageRecoveryMark = url.toLowerCase().startsWith("jdbc:h2:")
                && isDamaged(url, environment.getProperty("spring.datasource.username", ""),
                environment.getProperty("spring.datasource.password", ""));
    }

    private static boolean isDamaged(String url, String username, String password) {
        try (Connection conn = DriverManager.getConnection(url, username, password);
             Statement stmt = conn.createStatement()) {
            stmt.executeQuery("select * from machine_info").close();
            return false;
        } catch (SQLException e) {
            if (e.getErrorCode() == ErrorCode.FILE_CORRUPTED_1) {
                logger.error("运维平台数据库文件已损坏，将用备份恢复", e);
                return true;
            }
            // 表还没有建立等，不算损坏
            logger.info("运维平台数据库自检：{}", e.getMessage());
            return false;
        }
    }

    /**
     * 启动时数据库文件是否已损坏、需要用备份恢复
     */
    public boolean isDamageRecoveryMark() {
        return damageRecoveryMark;
    }
}
