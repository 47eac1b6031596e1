package weaver.monitor.rule.common.constant;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.rule.common.entity.ServerRelation;

/**
 * 安装相关的目录与文件。目录以分隔符结尾，调用方直接拼接文件名。
 * <ul>
 * <li>package/：安装包目录，config/ 下为安装配置，nacos/&lt;taskId&gt;/ 为各任务的配置文件，
 * xc_tools/ 为信创工具包，ecology/ 为 E10 安装包（service/ 下为服务配置，tools/ 下为工具）</li>
 * <li>license/、cloudlicense/：中间件授权；app/：平台应用目录</li>
 * </ul>
 */
public class InstallConstant {

    private static final String ROOT_PATH = RuntimeUtil.getMonitorPath() + File.separator;

    public static final String PACKAGE_PATH = ROOT_PATH + "package" + File.separator;

    public static final String APP_DIR = RuntimeUtil.getWebAppRootPath() + File.separator;

    public static final String NACOS_FILE_PATH = PACKAGE_PATH + "nacos" + File.separator;

    public static final String INSTALL_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "install.properties";

    /**
     * 数据库安装配置（pgDbName、serverTimezone、emptyDataDB 等）
     */
    public static final String DB_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "db.properties";

    /**
     * 数据库检测开关（checkUserRight、checkEteamsRight、checkCast）
     */
    public static final String CHECK_DB_PROP_PATH = PACKAGE_PATH + "config" + File.separator + "checkDb.properties";

    /**
     * 周边服务是否手动安装：服务名=1
     */
    public static final String AROUND_CONFIG_PATH = PACKAGE_PATH + "config" + File.separator + "aroundConfig.properties";

    /**
     * 域名替换：旧地址=新地址
     */
    public static final String HOST_MAPPING_PATH = PACKAGE_PATH + "config" + File.separator + "hostMapping.properties";

    /**
     * 组合微服务的根路径，每行"服务名,url"
     */
    public static final String SERVER_DOMAIN = PACKAGE_PATH + "config" + File.separator + "serverdomain.txt";

    /**
     * 各任务的数据库名映射，文件名为 taskId：原库名=映射库名
     */
    public static final String DB_MAPPING_PATH = PACKAGE_PATH + "dbMapping" + File.separator;

    public static final String SQL_PATH = PACKAGE_PATH + "sql" + File.separator;

    /**
     * 端口检测脚本（checkport.sh、CheckPort.ps1）
     */
    public static final String PACKAGE_CHECK = PACKAGE_PATH + "check" + File.separator;

    public static final String XC_TOOLS_MIDDLEWARE = PACKAGE_PATH + "xc_tools" + File.separator + "middleware" + File.separator;

    public static final String XC_TOOLS_XC = PACKAGE_PATH + "xc_tools" + File.separator + "xc" + File.separator;

    public static final String SERVER_JAR = XC_TOOLS_MIDDLEWARE + "server.jar";

    public static final String E10MONITOR_JAR = XC_TOOLS_MIDDLEWARE + "E10Monitor.jar";

    public static final String E_MONITOR_ROBOT_JAR = XC_TOOLS_MIDDLEWARE + "e-monitor-robot.jar";

    /**
     * 代理安装包 e-monitor-robot.zip 所在目录
     */
    public static final String ROBOT_PATH = APP_DIR + "package" + File.separator;

    public static final String ECOLOGY_INSTALL = PACKAGE_PATH + "ecology" + File.separator;

    public static final String ECOLOGY_SERVICE = ECOLOGY_INSTALL + "service" + File.separator;

    public static final String ECOLOGY_TOOLS = ECOLOGY_INSTALL + "tools" + File.separator;

    public static final String LICENSE_PATH = ROOT_PATH + "license" + File.separator;

    public static final String CLOUD_LICENSE_PATH = ROOT_PATH + "cloudlicense" + File.separator;

    /**
     * E10 微服务安装在节点目录下的这一级目录中，如 /opt/weaver/ecology/weaver-xxx
     */
    public static final String SERVERPATH = "ecology";

    public static final String TOMCAT = "tomcat";

    /**
     * micro_server 的缓存：服务名 → 服务关系
     */
    public static final Map<String, ServerRelation> SERVER_MAP = new ConcurrentHashMap<>();
}
