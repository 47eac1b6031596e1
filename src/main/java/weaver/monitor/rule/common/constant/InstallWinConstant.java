/*
 * Collects names used by the Windows installer. Two are PowerShell script file names and one is a
 * "windows-" prefix. Most of the rest are tokens written as PowerShell variables ($NAME) for
 * directories, ports, passwords, service addresses and JVM settings. There are also two literal
 * defaults: a JDK path and the RabbitMQ management port.
 */
package weaver.monitor.rule.common.constant;

public class InstallWinConstant {

    /**
     * The trailing hyphen is part of the value, so anything appended to this prefix follows
     * directly after it.
     */
    public static final String WINDOWS = "windows-";
    public static final String CONFIG = "install_conf.ps1";

    public static final String INSTALL = "Install.ps1";

    /**
     * Each token keeps its leading dollar sign and exact letter case (for example $ServiceName and
     * $Default_USER), so code searching for these strings must use them unchanged.
     */
    public static final String INSTALL_DIR = "$INSTALL_DIR";

    public static final String INSTALL_PORT = "$INSTALL_PORT";

    public static final String INSTALL_PASSWORD = "$INSTALL_PASSWORD";

    public static final String JAVA_HOME = "$JAVA_HOME";

    public static final String SERVICENAME = "$ServiceName";

    /**
     * The doubled backslashes are Java escapes; the runtime value is D:\WEAVER\JDK, with no
     * trailing separator.
     */
    public static final String JAVA_HOME_PATH = "D:\\WEAVER\\JDK";
    public static final String XMX = "$XMX";
    public static final String XMS = "$XMS";
    public static final String JVM_ARGS = "$JVM_ARGS";
    public static final String DEFAULT_IP = "$DefaultIP";

    public static final String IS_CONFIG_DUBBO = "$IS_CONFIG_DUBBO";

    public static final String DB_ADMIN_USER = "$DB_ADMIN_USER";

    public static final String DB_ADMIN_PASSWORD = "$DB_ADMIN_PASSWORD";
    public static final String WEAVER_PASSWORD = "$WEAVER_PASSWORD";

    public static final String IMSERVER_PASSWORD = "$IMSERVER_PASSWORD";
    public static final String RABBITMQ_MANAGE_PORT = "$RABBITMQ_MANAGE_PORT";

    /**
     * This is a boxed Integer, not a token string, and holds the same number (15672) as
     * PortConstant.RABBITMQ_MANAGEMENT_PORT_VAL; the two are separate constants, so changing one
     * leaves the other unchanged.
     */
    public static final Integer RABBITMQ_MANAGE_PORT_VAL = 15672;
    public static final String DEFAULT_USER = "$Default_USER";

    public static final String DEFAULT_PASSWORD = "$Default_PASSWORD";
    public static final String NACOS_ADDR = "$Nacos_ADDRESS";

    public static final String NACOS_PORT = "$Nacos_Port";

    public static final String ZOOKEEPER_ADDR = "$ZOOKEEPER_ADDR";

    public static final String WEAVER_GATEWAY_ADDR = "$WEAVER_GATEWAY_ADDR";

    public static final String WEAVER_BASIC_ONLINE_WEB = "$WEAVER_BASIC_ONLINE_WEB";

    public static final String STORAGE_DIR = "$STORAGE_DIR";

    public static final String WEAVER_SECONDEV = "$WEAVER_SECONDEV";
    public static final String BUILD_DIR = "$BUILD_DIR";

    public static final String SSL_PORT = "$SSL_PORT";

    public static final String IM_CLUSTER_ADDR = "$IM_CLUSTER_ADDR";
    public static final String IM_PC_PORT = "$IM_PC_PORT";

    public static final String IM_SSL_PC_PORT = "$IM_SSL_PC_PORT";


    public static final String IM_PC_ADDR = "$IM_PC_ADDR";

    public static final String IM_MOBILE_PORT = "$IM_MOBILE_PORT";

    public static final String IM_SSL_MOBILE_PORT = "$IM_SSL_MOBILE_PORT";
    public static final String IM_MOBILE_ADDR = "$IM_MOBILE_ADDR";

    public static final String IM_MOBILE_WS_ADDR = "$IM_MOBILE_WS_ADDR";
}
