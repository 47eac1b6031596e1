package weaver.monitor.rule.common.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * 从业务库 JDBC 地址取主机、端口、库名和驱动（日志管理按它连接业务库）
 */
class AppDbUtilsTest {

    @Test
    void mysqlUrlByIpAndByHostName() {
        String url = "jdbc:mysql://10.0.0.5:3306/e10?useSSL=false";
        String ip = AppDbUtils.getDbIp(url, AppDbUtils.DB_TYPE_MYSQL);
        assertEquals("10.0.0.5", ip);
        assertEquals(3306, AppDbUtils.getDbPort(url, ip));
        assertEquals("e10", AppDbUtils.getDbName(url, AppDbUtils.getType(AppDbUtils.getDriver(url))));
        // 主机名要解析成 ip
        assertEquals("127.0.0.1", AppDbUtils.getDbIp("jdbc:mysql://localhost:3306/e10", AppDbUtils.DB_TYPE_MYSQL));
        assertEquals(AppDbUtils.DRIVER_MYSQL_2, AppDbUtils.getDriver("jdbc:p6spy:mysql://h:3306/e10"));
        assertNull(AppDbUtils.getType("org.postgresql.Driver"));
    }

    @Test
    void sqlServerAndDmUrls() {
        String url = "jdbc:sqlserver://10.0.0.6:1433;databaseName=ecology;SelectMethod=cursor";
        assertEquals("ecology", AppDbUtils.getDbName(url, AppDbUtils.getType(AppDbUtils.DRIVER_SQL_SERVER_DEFAULT)));
        assertEquals(1433, AppDbUtils.getDbPortForSqlServer(url, "10.0.0.6"));
        assertEquals(5236, AppDbUtils.getDbPortForDm("jdbc:dm://10.0.0.7:5236/DAMENG", "10.0.0.7"));
        assertEquals(5236, AppDbUtils.getDbPortForDm("jdbc:dm://10.0.0.7:5236", "10.0.0.7"));
    }

    @Test
    void oracleThinUrlByHostName() {
        // 主机:端口/服务名，主机名不带端口解析成 ip
        assertEquals("127.0.0.1", AppDbUtils.getDbIp("jdbc:oracle:thin:@localhost:1521/orcl", AppDbUtils.DB_TYPE_ORACLE));
    }
}
