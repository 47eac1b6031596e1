/*
 * Pairs configuration item names with their default ports. Most entries come as a String key plus
 * an Integer default whose name ends in _VAL. E10 and IM keys are upper case, while infrastructure
 * keys such as the ZooKeeper, RabbitMQ and Redis ones are lower snake case. A few standalone
 * defaults (start port, MySQL ports, license port, IM install path) have no key.
 */
package weaver.monitor.rule.common.constant;

/**
 * 记录各服务的端口配置项及默认端口
 */
public class PortConstant {


    //默认起始端口
    public static final Integer STARTPORT = 23000;
    /**
     * The Linux MySQL default (3308) is kept as a separate constant from this one (3382), so both
     * must be checked when changing the MySQL default.
     */
    public static final Integer MYSQL_PORT = 3382;

    public static final Integer MYSQL_PORT_LINUX = 3308;

    /**
     * Held as a String rather than an Integer like the other defaults, so it has to be parsed
     * before it can be used as a number.
     */
    public static final String LICENSE_PORT = "29999";

    public static final String E10_FRONT_PORT = "E10_FRONT_PORT";
    public static final String MOBILE_PORT = "MOBILE_PORT";
    /**
     * These defaults are boxed Integers, and values such as 20800 lie outside Java's Integer cache
     * (-128 to 127). Comparing two of them with == therefore compares references; equals or
     * intValue gives the numeric comparison.
     */
    public static final Integer MOBILE_PORT_VAL = 20800;
    /**
     * The Java name has a double underscore, but the stored key "IS_CONFIG_MOBILE" has only one.
     */
    public static final String IS_CONFIG__MOBILE = "IS_CONFIG_MOBILE";

    public static final Integer E10_FRONT_PORT_VAL = 16000;
    public static final String E10_FRONT_TENANT_PORT = "E10_FRONT_TENANT_PORT";
    public static final Integer E10_FRONT_TENANT_PORT_VAL = 10789;
    /**
     * The Java name carries a FRONT_ prefix, but the key itself is just "INSTALL_PORT".
     */
    public static final String FRONT_INSTALL_PORT = "INSTALL_PORT";
    public static final Integer FRONT_INSTALL_PORT_VAL = 10180;
    public static final String FRONT_PASSPORT_PORT = "FRONT_PASSPORT_PORT";
    public static final Integer FRONT_PASSPORT_PORT_VAL = 10282;
    public static final String FRONT_TENANT_PORT = "FRONT_TENANT_PORT";
    public static final Integer FRONT_TENANT_PORT_VAL = 10381;
    public static final String INC_ADDR = "INC_ADDR";

    public static final String INC_PORT = "INC_PORT";
    public static final Integer INC_PORT_VAL = 20700;

    public static final String E10_SAPI_PORT = "E10_SAPI_PORT";
    public static final Integer E10_SAPI_PORT_VAL = 10500;

    public static final String IM_SERVER_PORT = "IM_SERVER_PORT";

    public static final Integer IM_SERVER_PORT_VAL = 10484;

    /**
     * The IM server has a _VAL of 10484 and a separate DEFAULT_PORT of 29090; these are two
     * distinct numbers, not one value under two names.
     */
    public static final Integer IM_SERVER_DEFAULT_PORT = 29090;

    /**
     * The default IM path is absolute and ends with a slash, so file names can be appended to it
     * directly.
     */
    public static final String IM_SERVER_DEFAULT_PATH = "/opt/weaver-im/";

    public static final String IM_PC_PORT = "IM_PC_PORT";

    public static final Integer IM_PC_PORT_VAL = 37070;
    /**
     * For the IM PC and mobile ports the _VAL is the DEFAULT_PORT plus 10000: 27070 + 10000 =
     * 37070 and 25222 + 10000 = 35222. Nothing in the code enforces this, so both must be updated
     * together to keep it.
     */
    public static final Integer IM_PC_DEFAULT_PORT = 27070;

    public static final String IM_SSL_PC_PORT = "IM_SSL_PC_PORT";
    public static final Integer IM_SSL_PC_PORT_VAL = 37443;
    public static final String IM_PC_ADDR = "IM_PC_ADDR";

    public static final String IM_MOBILE_PORT = "IM_MOBILE_PORT";
    public static final Integer IM_MOBILE_PORT_VAL = 35222;

    public static final Integer IM_MOBILE_DEFAULT_PORT = 25222;

    public static final Integer IM_MOBILE_WS_DEFAULT_PORT = 27000;
    public static final String IM_SSL_MOBILE_PORT = "IM_SSL_MOBILE_PORT";
    public static final Integer IM_SSL_MOBILE_PORT_VAL = 35443;

    public static final String IM_MOBILE_ADDR = "IM_MOBILE_ADDR";

    public static final String IM_MOBILE_PORT_ADDR = "IM_MOBILE_PORT_ADDR";


    /**
     * This key has no _VAL partner, so no default port for it is defined here.
     */
    public static final String E10_WEAVER_FORM_COMPONENT_PORT = "E10_WEAVER_FORM_COMPONENT_PORT";

    public static final String E10_OPEN_SERVER_PORT = "E10_OPEN_SERVER_PORT";
    public static final Integer E10_OPEN_SERVER_PORT_VAL = 10793;

    public static final String E10_OPEN_API_PORT = "E10_OPEN_API_PORT";
    public static final Integer E10_OPEN_API_PORT_VAL = 10686;

    public static final String ES_ELECTION_PORT = "es_election_port";
    public static final Integer ES_ELECTION_PORT_VAL = 9400;

    public static final String ZOOKEEPER_SERVER_PORT = "zookeeper_server_port";
    public static final Integer ZOOKEEPER_SERVER_PORT_VAL = 5888;

    public static final String ZOOKEEPER_LEADER_PORT = "zookeeper_leader_port";
    public static final Integer ZOOKEEPER_LEADER_PORT_VAL = 2888;

    public static final String ZOOKEEPER_ELECTION_PORT = "zookeeper_election_port";
    public static final Integer ZOOKEEPER_ELECTION_PORT_VAL = 3888;

    public static final String RABBITMQ_EPMD_PORT = "rabbitmq_epmd_port";
    public static final Integer RABBITMQ_EPMD_PORT_VAL = 4369;

    public static final String RABBITMQ_NODE_PORT = "rabbitmq_node_port";
    public static final Integer RABBITMQ_NODE_PORT_VAL = 15772;

    public static final String RABBITMQ_MANAGEMENT_PORT = "rabbitmq_management_port";
    /**
     * 15672 is also held as InstallWinConstant.RABBITMQ_MANAGE_PORT_VAL; the two are separate
     * constants.
     */
    public static final Integer RABBITMQ_MANAGEMENT_PORT_VAL = 15672;

    public static final String REDIS_SENTINEL_PORT = "redis_sentinel_port";
    public static final Integer REDIS_SENTINEL_PORT_VAL = 16479;

    public static final String GRPC_PORT = "grpc_port";
    public static final Integer GRPC_PORT_VAL = 11800;

    public static final String WEBAPP_PORT = "webapp_port";
    public static final Integer WEBAPP_PORT_VAL = 11900;

    public static final String E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT = "E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT";

    public static final Integer E10_WEAVER_INTUNIFYAUTH_BACKSERVER_PORT_VAL = 1330;


    public static final String SSL_PORT = "SSL_PORT";
    /**
     * 443 is below 1024, so on Unix-like systems binding to it normally needs elevated privileges.
     */
    public static final Integer SSL_PORT_VAL = 443;

}
