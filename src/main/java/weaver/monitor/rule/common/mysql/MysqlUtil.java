/*
 * Provides one shared JDBC helper for monitoring work. It opens connections to MySQL, Oracle, SQL
 * Server, DM and PostgreSQL by loading the named driver class and calling DriverManager, and it
 * closes connections, statements and result sets without letting close errors escape. It also
 * pulls the database name or host out of a MySQL JDBC URL and appends text to per-day log files.
 * The connection methods turn driver-loading and SQL failures into a logged message and a null
 * return, which testMysql maps to 0 or 1, so callers must check the Connection for null before
 * using it.
 */
package weaver.monitor.rule.common.mysql;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.log.Logger;

public class MysqlUtil {


    /**
     * Private so that the only instance is the one the holder class creates.
     */
    private MysqlUtil() {
    }


    private static final Logger logger = Logger.getLogger(MysqlUtil.class);

    /**
     * The nested class is loaded, and the instance created, only on the first getInstance call,
     * and JVM class initialization runs that creation exactly once.
     */
    private static class MysqlUtilHolder {
        private static final MysqlUtil redisUtil = new MysqlUtil();
    }

    public static MysqlUtil getInstance() {
        return MysqlUtilHolder.redisUtil;
    }

    /**
     * 连接数据库的方法
     *
     * @param url      数据库连接URL
     * @param name     用户名
     * @param paw      密码
     * @return 数据库连接对象，连接失败时返回null
     */
    public  Connection getConnection(String url, String name, String paw) {
        // Catches every Exception, so a missing driver, a bad URL or wrong credentials all end
        // with null; the log line records the URL and user name but not the password.
        Connection conn = null;
        try {
            // 1.加载驱动程序
            Class.forName("com.mysql.jdbc.Driver");
            conn = DriverManager.getConnection(url, name, paw);
        } catch (Exception e) {
            logger.info("无效的mysql信息！{},{},{}", url, name, e.getMessage());
        }
        return conn;
    }

    /**
     * Same pattern as getConnection but loads the Oracle driver class; failures are logged with
     * the same message text and yield null.
     */
    public  Connection getConnectionForOracle(String url, String name, String paw) {
        Connection conn = null;
        try {
            // 1.加载驱动程序
            Class.forName("oracle.jdbc.driver.OracleDriver");
            conn = DriverManager.getConnection(url, name, paw);
        } catch (Exception e) {
            logger.info("无效的mysql信息！{},{},{}", url, name, e.getMessage());
        }
        return conn;
    }

    /**
     * Same pattern again, for the SQL Server driver class.
     */
    public  Connection getConnectionForSqlServer(String url, String name, String paw) {
        Connection conn = null;
        try {
            // 1.加载驱动程序
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            conn = DriverManager.getConnection(url, name, paw);
        } catch (Exception e) {
            logger.info("无效的mysql信息！{},{},{}", url, name, e.getMessage());
        }
        return conn;
    }

    /**
     * 创建达梦数据库连接的方法
     *
     * @param url      达梦数据库连接URL
     * @param name     用户名
     * @param password 密码
     * @return 数据库连接对象，连接失败时返回null
     */
    public Connection createDMConnection(String url, String name, String password) {
        // Unlike getConnection, only ClassNotFoundException and SQLException are caught, each with
        // its own log message; any other exception propagates to the caller.
        Connection conn = null;
        try {
            // 1.加载达梦数据库JDBC驱动程序
            Class.forName("dm.jdbc.driver.DmDriver");
            conn = DriverManager.getConnection(url, name, password);
        } catch (ClassNotFoundException e) {
            logger.info("找不到达梦 JDBC 驱动，请检查依赖配置！");
        } catch (SQLException e) {
            logger.info("无法连接到达梦数据库！url={}, user={}, error={}", url, name, e.getMessage());
        }
        return conn;
    }

    /**
     * 创建 PostgreSQL 数据库连接的方法
     *
     * @param url      PostgreSQL 数据库连接 URL
     * @param name     用户名
     * @param password 密码
     * @return 数据库连接对象，连接失败时返回 null
     */
    public Connection createPostgreSQLConnection(String url, String name, String password) {
        // Same split handling as createDMConnection: a missing driver and a refused connection are
        // logged differently, and both return null.
        Connection conn = null;
        try {
            // 1. 加载 PostgreSQL JDBC 驱动程序
            Class.forName("org.postgresql.Driver");
            conn = DriverManager.getConnection(url, name, password);
        } catch (ClassNotFoundException e) {
            logger.info("找不到 PostgreSQL JDBC 驱动: {}", e.getMessage());

        } catch (SQLException e) {
            logger.info("无法连接到 PostgreSQL 数据库！url={}, user={}, error={}", url, name, e.getMessage());
        }
        return conn;
    }

    public static String extractDatabaseName(String jdbcUrl) {
        // 定义MySQL的JDBC URL前缀
        final String MYSQL_PREFIX = "jdbc:mysql://";

        // 检查URL是否符合基本格式
        if (jdbcUrl == null || !jdbcUrl.startsWith(MYSQL_PREFIX)) {
            return null; // 不是有效的MySQL URL
        }

        // 去除前缀后的剩余部分
        String withoutPrefix = jdbcUrl.substring(MYSQL_PREFIX.length());

        // 找到第一个'/'，这标志着数据库名称的开始
        int firstSlashIndex = withoutPrefix.indexOf('/');
        if (firstSlashIndex == -1) {
            return null; // 没有数据库名称部分
        }

        // 提取'/'之后的字符串
        String pathAndParams = withoutPrefix.substring(firstSlashIndex + 1);

        // 移除开头可能存在的多个连续斜杠
        pathAndParams = pathAndParams.replaceFirst("^/+", "");

        if (pathAndParams.isEmpty()) {
            return null; // 只有斜杠，没有数据库名称
        }

        // 找到第一个'/'或'?'的位置
        int slashIndex = pathAndParams.indexOf('/');
        int paramIndex = pathAndParams.indexOf('?');

        // 确定数据库名称的结束位置
        int endIndex = pathAndParams.length(); // 默认为字符串末尾
        // A missing delimiter is mapped to Integer.MAX_VALUE so that Math.min picks the earlier of
        // the delimiters that do occur.
        if (slashIndex != -1 || paramIndex != -1) {
            endIndex = Math.min(
                    slashIndex == -1 ? Integer.MAX_VALUE : slashIndex,
                    paramIndex == -1 ? Integer.MAX_VALUE : paramIndex
            );
        }

        // 提取数据库名称
        String dbName = (endIndex == 0) ? "" : pathAndParams.substring(0, endIndex);
        return dbName.isEmpty() ? null : dbName; // 如果为空，返回null
    }

    /**
     * 关闭连接的方法
     *
     * @param conn 数据库连接对象
     */
    public  void closeConn(Connection conn) {
        // Null is ignored and a close failure is only printed, so cleanup code can call this
        // without its own checks.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从MySQL连接URL中提取目标主机信息（IP或域名）
     *
     * @param url MySQL连接URL，格式为：jdbc:mysql://[用户名:密码@]<主机名或IP>[:<端口号>]/<数据库名>[?参数1=值1&参数2=值2...]
     * @return 目标主机信息（IP地址或域名）
     * @throws IllegalArgumentException 当URL为空或无效时抛出异常
     */
    public static String extractHostFromMysqlUrl(String url) {
        // Unlike extractDatabaseName, this throws on null or on a non-MySQL URL, and its prefix
        // check ignores case.
        if (url == null) {
            throw new IllegalArgumentException("URL cannot be null");
        }

        if (!url.toLowerCase().startsWith("jdbc:mysql://")) {
            throw new IllegalArgumentException("URL must start with 'jdbc:mysql://'");
        }

        // 去掉协议前缀
        String rest = url.substring("jdbc:mysql://".length());

        // 拆分出主机部分（到斜杠或问号为止）
        int endIndex = rest.length();
        int slashIndex = rest.indexOf('/');
        int queryIndex = rest.indexOf('?');

        // The host part ends at whichever of '/' or '?' comes first; with neither present, the
        // whole remainder is kept.
        if (slashIndex >= 0 && (queryIndex < 0 || slashIndex < queryIndex)) {
            endIndex = slashIndex;
        } else if (queryIndex >= 0) {
            endIndex = queryIndex;
        }

        String authHostPort = rest.substring(0, endIndex).trim();

        // 去掉用户名密码部分（@符号之前）
        String hostPort = authHostPort;
        // lastIndexOf takes the final '@', so an earlier '@' inside the credentials does not leave
        // part of them in the host.
        int atIndex = authHostPort.lastIndexOf('@');
        if (atIndex >= 0) {
            hostPort = authHostPort.substring(atIndex + 1).trim();
        }

        if (hostPort.isEmpty()) {
            return "";
        }

        // 处理IPv6地址
        if (hostPort.startsWith("[")) {
            // A bracketed IPv6 host is returned with its brackets, e.g. [::1]:3306 gives [::1];
            // the port is dropped by cutting after ']' rather than at a colon.
            int closeBracket = hostPort.indexOf(']');
            if (closeBracket == -1) {
                throw new IllegalArgumentException("Invalid IPv6 address: missing closing ']'");
            }
            return hostPort.substring(0, closeBracket + 1);
        } else {
            // 处理IPv4地址或域名
            int colonIndex = hostPort.indexOf(':');
            // colonIndex > 0 keeps the whole string when it starts with ':', so :3306 comes back
            // unchanged.
            return (colonIndex > 0 ? hostPort.substring(0, colonIndex) : hostPort).trim();
        }
    }

    /**
     * Like closeConn, this tolerates null and only prints a close failure.
     */
    public  void psConn(Statement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same null-tolerant close, for result sets.
     */
    public  void rsConn(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    String logPath = "";
    DateFormat FORMAT_YYYYMMDD = new SimpleDateFormat("yyyyMMdd");

    /**
     * 函数名称：writeLog
     * 参数：longName 日志文件名前缀
     * 参数：message 要追加写入的内容
     * 函数功能：将内容追加写入按日期命名的mysql监控日志文件
     */
    public void writeLog(String longName, String message) {
        // Files live under data/mysqlMonitor below the web application root, and the directory is
        // created on first use.
        File path = new File(RuntimeUtil.getWebAppRootPath(), "data" + File.separator + "mysqlMonitor");
        if (!path.exists()) {
            path.mkdirs();
        }

        FileWriter fw = null;
        try {
            // One file per prefix per day, named longName_mysql_yyyyMMdd.log, so prefix db1 writes
            // to db1_mysql_ followed by today's date; the message is written as-is, with no
            // newline added.
            File logFile = new File(path, longName + "_mysql" + "_" + FORMAT_YYYYMMDD.format(new Date()) + ".log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            // The true flag opens the file in append mode, so repeated calls on the same day
            // accumulate in one file.
            fw = new FileWriter(logFile, true);
            fw.write(message);
            fw.flush();
            fw.close();
        } catch (IOException ex) {
            System.out.println("关闭文件流出错！");
        } finally {
            try {
                if (null != fw) {
                    fw.close();
                }
            } catch (Exception e) {
                System.out.println("关闭文件流出错！");
            }
        }
    }

    /**
     * Returns 1 when a MySQL connection can be opened, closing it at once, and 0 otherwise,
     * including when the driver is missing.
     */
    public int testMysql(String url, String name, String paw) {
        Connection conn = getConnection(url, name, paw);
        if (conn != null) {
            closeConn(conn);
            return 1;
        } else
            return 0;
    }
}
