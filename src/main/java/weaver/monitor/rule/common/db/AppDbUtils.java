/*
 * Static helpers that pull the host, IP, port and database name out of JDBC and MongoDB connection
 * URLs, and map driver class names or URL prefixes to the type and driver constants declared here.
 * getDbIp takes the first dotted IP in the URL, or else resolves through DNS the host that
 * getDbDomainName cuts out by database type. Lookups that fail give an empty string. The port and
 * name helpers read the text after a given IP or separator up to a type-specific delimiter, and
 * getType, getDbName and getDriver give null for input they do not recognise.
 */
package weaver.monitor.rule.common.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;

public class AppDbUtils {

    private static final Logger logger = Logger.getLogger(AppDbUtils.class);

    public static final String DB_TYPE_MYSQL = "mysql";

    public static final String DB_TYPE_SQLSERVER = "sqlserver";

    public static final String DB_TYPE_ORACLE = "oracle";

    /**
     * PG and DM are matched case-insensitively in getDbDomainName, so "pg" or "dm" also select
     * their parsing branches.
     */
    public static final String DB_TYPE_PG = "PG";

    //达梦
    public static final String DB_TYPE_DM = "DM";

    //神通
    public static final String DB_TYPE_ST = "ST";

    public static final String DB_TYPE_MONGODB = "mongodb";

    public static final String DRIVER_SQL_SERVER_DEFAULT = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public static final String DRIVER_ORACLE_DEFAULT = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_MYSQL_DEFAULT = "com.mysql.jdbc.Driver";
    public static final String DRIVER_MYSQL_1 = "com.mysql.cj.jdbc.Driver";
    /**
     * P6Spy wrapper driver; getType treats it as MySQL, and getDriver returns it for
     * jdbc:p6spy:mysql: URLs.
     */
    public static final String DRIVER_MYSQL_2 = "com.p6spy.engine.spy.P6SpyDriver";

    /**
     * 获取数据库的ip
     *
     * @param url
     * @param dbType
     * @return 数据库地址ip
     */
    public static String getDbIp(String url, String dbType) {
        if (StringUtils.isBlank(url)) {
            return "";
        }

        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return matcher.group(0);
        } else {
            // With no literal IP, the host name is cut out by database type and resolved; an empty
            // host skips the lookup and ends in "".
            String domainName = getDbDomainName(url, dbType);
            if (StringUtils.isNotBlank(domainName)) {
                try {
                    InetAddress address = InetAddress.getByName(domainName);
                    String ip = address.getHostAddress().toString();
                    return ip;
                } catch (UnknownHostException e) {
                    logger.error("域名[" + domainName + "]解析ip失败", e);
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * 获取数据库的域名
     *
     * @param url
     * @param dbType
     * @return 数据库地址的域名
     */
    public static String getDbDomainName(String url, String dbType) {
        // A URL that already holds a dotted IP gives "", so only host-name URLs reach the per-type
        // parsing below.
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            return "";
        }
        String domainName = "";
        try {
            if (dbType == DB_TYPE_SQLSERVER) {
                int domainBegin = "jdbc:sqlserver://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            } else if (dbType == DB_TYPE_ORACLE) {
                // Descriptor-style URLs list hosts as HOST=value; each entry is read up to its
                // ')', and only the first host found is returned.
                if (StringUtils.containsIgnoreCase(url, "DESCRIPTION")) {
                    //rac的oracle数据库
                    List<String> domainList = new ArrayList<>();
                    //形如 HOST=主机名
                    int hostBegin = 0;
                    int hostEnd = 0;
                    do {
                        // The search resumes at the previous ')', so each HOST entry is read once,
                        // and the loop ends when no further "host" text is found.
                        hostBegin = StringUtils.indexOfIgnoreCase(url, "host", hostBegin);
                        if (hostBegin >= 0) {
                            hostEnd = url.indexOf(")", hostBegin);
                            String host = url.substring(hostBegin, hostEnd);
                            hostBegin = hostEnd;
                            // "HOST = db1.local" gives db1.local; an entry without '=' throws, and
                            // the catch below then returns "".
                            String domainTemp = host.split("=")[1].trim();
                            domainList.add(domainTemp);
                        }
                    } while (hostBegin >= 0 && hostEnd >= 0);
                    if (!domainList.isEmpty()) {
                        domainName = domainList.get(0);
                    }
                    return domainName;
                }
                // jdbc:oracle:thin:@db.local:1521/ORCL yields db.local:1521 between '@' and the
                // last '/', and the cut at the colon leaves db.local.
                int begin = url.indexOf("@");
                int end = url.lastIndexOf("/");
                if (end > begin + 1) {
                    // Takes the text between '@' and the last '/' with slashes, backslashes and any
                    // ":port" suffix removed. Nothing is taken when '/' comes directly after '@' or before it.
                    domainName = url.substring(begin + 1, end).replace("/", "").replace("\\", "");
                    int colon = domainName.indexOf(":");
                    if (colon >= 0) {
                        domainName = domainName.substring(0, colon);
                    }
                }
            } else if (dbType == DB_TYPE_MYSQL) {
                int domainBegin = "jdbc:mysql://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            } else if (dbType == DB_TYPE_MONGODB) {
                int domainBegin = "mongodb://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            } else if (DB_TYPE_DM.equalsIgnoreCase(dbType)) {
                int domainBegin = "jdbc:dm://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            } else if (DB_TYPE_PG.equalsIgnoreCase(dbType)) {
                int domainBegin = "jdbc:postgresql://".length();
                int dbNameBegin = StringUtils.lastIndexOf(url, ":");
                domainName = url.substring(domainBegin, dbNameBegin);
            }
        } catch (Exception e) {
            // 解析失败时返回已得到的域名
        }
        return domainName;
    }

    /**
     * @param driver
     * @return 数据库类型
     */
    public static String getType(String driver) {
        // Driver names must match exactly, case included; unknown drivers give null, and a null
        // driver makes the String switch throw NullPointerException.
        String dbType = null;
        switch (driver) {
            case AppDbUtils.DRIVER_MYSQL_DEFAULT:
            case AppDbUtils.DRIVER_MYSQL_1:
            case AppDbUtils.DRIVER_MYSQL_2:
                dbType = AppDbUtils.DB_TYPE_MYSQL;
                break;
            case AppDbUtils.DRIVER_SQL_SERVER_DEFAULT:
                dbType = AppDbUtils.DB_TYPE_SQLSERVER;
                break;
            case AppDbUtils.DRIVER_ORACLE_DEFAULT:
                dbType = AppDbUtils.DB_TYPE_ORACLE;
                break;
            default:
                break;
        }
        return dbType;
    }

    public static int getDbPort(String url, String ip) {
        String rest = url.substring(url.indexOf(ip) + ip.length());
        if (rest.startsWith(":")) {
            return Integer.parseInt(rest.substring(1, rest.indexOf("/")));
        }
        return -1;
    }

    public static int getDbPortForDm(String url, String ip) {
        // 达梦数据库连接信息格式： jdbc:dm://192.168.100.61:5236/DAMENG
        String rest = url.substring(url.indexOf(ip) + ip.length());
        if (rest.startsWith(":")) {
            // The second ':'-separated piece, cut at any '/', is the port; the example above gives
            // 5236, and a trailing '/' is not required.
            String[] split = rest.split(":");
            String port = split[1];
            int slash = port.indexOf("/");
            if (slash >= 0) {
                port = port.substring(0, slash);
            }
            return Integer.parseInt(port);
        }
        return -1;
    }

    public static int getDbPortForSqlServer(String url, String ip) {
        String rest = url.substring(url.indexOf(ip) + ip.length());
        if (rest.startsWith(":")) {
            return Integer.parseInt(rest.substring(1, rest.indexOf(";")));
        }
        return -1;
    }

    /**
     * mysql url = jdbc:mysql://
     *
     * @param url
     * @param type
     * @return
     */
    public static String getDbName(String url, String type) {
        if (type.equals(DB_TYPE_MYSQL)) {
            String beforeQuery = url.split("\\u003F")[0];
            return beforeQuery.substring(beforeQuery.lastIndexOf("/") + 1);
        }
        if (type.equals("sqlserver")) {
            // jdbc:sqlserver://host:1433;databaseName=dbname
            return url.replaceFirst("(?i)^.*?databaseName=", "").split(";")[0];
        }
        return null;
    }

    public static String getDriver(String url) {
        String driver = null;
        // Only the plain and P6Spy MySQL prefixes are recognised, each checked on its own because
        // one does not start with the other; every other URL gives null.
        if (url.startsWith("jdbc:mysql:")) {
            driver = DRIVER_MYSQL_DEFAULT;
        } else if (url.startsWith("jdbc:p6spy:mysql:")) {
            driver = DRIVER_MYSQL_2;
        }
        return driver;
    }
}
