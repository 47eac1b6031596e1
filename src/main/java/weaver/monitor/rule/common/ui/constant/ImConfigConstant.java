/*
 * Holds string keys for IM-related settings in two styles. Most upper-case fields carry their own
 * name as the value; the pushNacos_ fields and a few others carry lower-case dotted keys. The
 * static block fills NacosMapping when the class initializes, pairing 25 dotted keys with
 * upper-case names so callers can translate one style into the other. A dotted key without an
 * entry gives null from get.
 */
package weaver.monitor.rule.common.ui.constant;

import java.util.HashMap;
import java.util.Map;

public class ImConfigConstant {

    /**
     * The three LEVELDB keys and the four master-IP keys after them are not targets in
     * NacosMapping.
     */
    public static final String WEAVER_IM_LEVELDB_PATH = "WEAVER_IM_LEVELDB_PATH";

    public static final String WEAVER_IM_LEVELDB_INSTALL = "WEAVER_IM_LEVELDB_INSTALL";

    public static final String WEAVER_IM_LEVELDB_LOG = "WEAVER_IM_LEVELDB_LOG";

    public static final String WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP = "WEAVER_IM_LEVELDB_PPCHAT1_MASTER_IP";

    public static final String WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP = "WEAVER_IM_LEVELDB_PPCHAT2_MASTER_IP";

    public static final String WEAVER_IM_LEVELDB_GROUP1_MASTER_IP = "WEAVER_IM_LEVELDB_GROUP1_MASTER_IP";

    public static final String WEAVER_IM_LEVELDB_GROUP2_MASTER_IP = "WEAVER_IM_LEVELDB_GROUP2_MASTER_IP";

    /**
     * WEAVER_IM_JAVA_HOME is also outside NacosMapping.
     */
    public static final String WEAVER_IM_JAVA_HOME = "WEAVER_IM_JAVA_HOME";

    /**
     * rabbitmquser
     */
    public static final String RABBITMQUSER = "RABBITMQUSER";
    /**
     * rabbitmqpwd
     */
    public static final String RABBITMQPWD = "RABBITMQPWD";
    /**
     * rabbitmqhost
     */
    public static final String RABBITMQHOST = "RABBITMQHOST";
    /**
     * rabbitmq 端口号
     */
    public static final String RABBITMPORT = "RABBITMPORT";

    /**
     * dbproxy redis ip
     */
    public static final String WEAVER_DBPROXY_REDIS_IP = "WEAVER_DBPROXY_REDIS_IP";
    /**
     * dbproxy redis 密码
     */
    public static final String WEAVER_DBPROXY_REDIS_PWD = "WEAVER_DBPROXY_REDIS_PWD";
    /**
     * state redis 地址
     */
    public static final String WEAVER_STATE_REDIS_ADDR = "WEAVER_STATE_REDIS_ADDR";
    /**
     * state redis 密码
     */
    public static final String WEAVER_STATE_REDIS_PWD = "WEAVER_STATE_REDIS_PWD";

    /**
     * The hook address and password are targets of weaver.hook.redis.addr and
     * weaver.hook.redis.pwd in the static block.
     */
    public static final String WEAVER_HOOK_REDIS_ADDR = "WEAVER_HOOK_REDIS_ADDR";

    public static final String WEAVER_HOOK_REDIS_PWD = "WEAVER_HOOK_REDIS_PWD";

    /**
     * mongodb ip
     */
    public static final String WEAVER_IM_MONGODB_IP = "WEAVER_IM_MONGODB_IP";
    /**
     * mongodb ips
     */
    public static final String WEAVER_IM_MONGODB_ADDRS = "WEAVER_IM_MONGODB_ADDRS";
    /**
     * 端口
     */
    public static final String MONGODB_PORT = "WEAVER_IM_MONGODB_PORT";
    /**
     * User and password are mapped from the dotted mongodb keys. WEAVER_IM_MONGODB_PATH has no
     * dotted counterpart.
     */
    public static final String WEAVER_IM_MONGODB_USER = "WEAVER_IM_MONGODB_USER";
    public static final String WEAVER_IM_MONGODB_PWD = "WEAVER_IM_MONGODB_PWD";
    public static final String WEAVER_IM_MONGODB_PATH = "WEAVER_IM_MONGODB_PATH";
    /**
     * Keys are compared as exact text, so the MONOGDB spelling must stay as written for lookups
     * through this constant or the mapping to match.
     */
    public static final String WEAVER_IM_MONOGDB_USESQL = "WEAVER_IM_MONOGDB_USESQL";

    /**
     * SQLNAME, NAME, URL, USER, PWD, MYSQLDBNAME, DBETEAMS and SECRET each have a dotted source in
     * NacosMapping. DRIVER_IP and DRIVER_PORT do not.
     */
    public static final String WEAVER_IM_DRIVER_SQLNAME = "WEAVER_IM_DRIVER_SQLNAME";

    public static final String WEAVER_IM_DRIVER_NAME = "WEAVER_IM_DRIVER_NAME";

    public static final String WEAVER_IM_DRIVER_URL = "WEAVER_IM_DRIVER_URL";

    public static final String WEAVER_IM_DRIVER_USER = "WEAVER_IM_DRIVER_USER";

    public static final String WEAVER_IM_DRIVER_PWD = "WEAVER_IM_DRIVER_PWD";

    public static final String WEAVER_IM_MYSQLDBNAME = "WEAVER_IM_MYSQLDBNAME";

    public static final String WEAVER_IM_DBETEAMS = "WEAVER_IM_DBETEAMS";

    /**
     * DBPROXYLDLIBRARYPATH has neither a dotted counterpart nor a mapping entry.
     */
    public static final String DBPROXYLDLIBRARYPATH = "DBPROXYLDLIBRARYPATH";

    public static final String WEAVER_IM_DRIVER_SECRET = "WEAVER_IM_DRIVER_SECRET";

    public static final String WEAVER_IM_DRIVER_IP = "WEAVER_IM_DRIVER_IP";

    public static final String WEAVER_IM_DRIVER_PORT = "WEAVER_IM_DRIVER_PORT";

    /**
     * The two ENV keys, WEAVER_IM_INSTALL, WEAVER_IM_LOG, the SID keys, WEAVER_IM_CENTER_TOKEN and
     * WEAVER_IM_CLUSTER_IPS are likewise absent from NacosMapping.
     */
    public static final String HTTP_INTERNAL_ENV = "HTTP_INTERNAL_ENV";
    public static final String HTTPS_WEAPP_ENV = "HTTPS_WEAPP_ENV";

    public static final String WEAVER_IM_INSTALL = "WEAVER_IM_INSTALL";
    public static final String WEAVER_IM_LOG = "WEAVER_IM_LOG";

    public static final String WEAVER_IM_GROUP1_SID = "WEAVER_IM_GROUP1_SID";

    public static final String WEAVER_IM_HELPER1_SID = "WEAVER_IM_HELPER1_SID";

    public static final String WEAVER_IM_PPCHAT1_SID = "WEAVER_IM_PPCHAT1_SID";

    public static final String WEAVER_IM_CONNECT1_WS_SID = "WEAVER_IM_CONNECT1_WS_SID";

    public static final String WEAVER_IM_CONNECT1_TCP_SID = "WEAVER_IM_CONNECT1_TCP_SID";

    public static final String WEAVER_IM_CENTER_TOKEN = "WEAVER_IM_CENTER_TOKEN";

    /**
     * WEAVER_IM_ES_ADDR is the target of pushNacos_weaver_im_es_addr.
     */
    public static final String WEAVER_IM_ES_ADDR = "WEAVER_IM_ES_ADDR";

    public static final String WEAVER_IM_CLUSTER_IPS = "WEAVER_IM_CLUSTER_IPS";


    /**
     * From here the values are dotted keys. The rockermq address, mqtype and cloud api host keys
     * are not in NacosMapping, so get returns null for them.
     */
    public static final String pushNacos_weaver_im_rockermq_addr = "weaver.im.rockermq.addr";

    public static final String pushNacos_weaver_rabbitmq_user = "weaver.rabbitmq.user";

    public static final String pushNacos_weaver_rabbitmq_pwd = "weaver.rabbitmq.pwd";

    public static final String pushNacos_weaver_rabbitmq_host = "weaver.rabbitmq.host";

    public static final String pushNacos_weaver_rabbitmq_port = "weaver.rabbitmq.port";

    public static final String pushNacos_weaver_im_mqtype = "weaver.im.mqtype";

    /**
     * MONOGDB is spelled the same way in this dotted key as in WEAVER_IM_MONOGDB_USESQL, and the
     * two are paired below.
     */
    public static final String pushNacos_weaver_im_monogdb_usesql = "weaver.im.monogdb.usesql";

    public static final String pushNacos_weaver_im_es_addr = "weaver.im.es.addr";

    /**
     * Unlike most dotted keys here, this value lacks the weaver. prefix, so it must be used
     * exactly as im.cloud.api.host.
     */
    public static final String pushNacos_weaver_im_cloud_api_host = "im.cloud.api.host";

    public static final String pushNacos_weaver_im_driver_sqlname = "weaver.im.driver.sqlname";

    public static final String pushNacos_weaver_im_driver_name = "weaver.im.driver.name";

    public static final String pushNacos_weaver_im_driver_url = "weaver.im.driver.url";

    public static final String pushNacos_weaver_im_driver_user = "weaver.im.driver.user";

    public static final String pushNacos_weaver_im_driver_pwd = "weaver.im.driver.pwd";

    public static final String pushNacos_weaver_im_mysql_dbname = "weaver.im.mysql.dbname";

    public static final String pushNacos_weaver_im_dbeteams = "weaver.im.dbeteams";

    public static final String pushNacos_weaver_im_driver_secret = "weaver.im.driver.secret";

    public static final String pushNacos_weaver_dbproxy_redis_ip = "weaver.dbproxy.redis.ip";

    public static final String pushNacos_weaver_dbproxy_redis_pwd = "weaver.dbproxy.redis.pwd";

    /**
     * The type and senmaster keys for dbproxy and state have no upper-case counterpart and no
     * mapping entry.
     */
    public static final String pushNacos_weaver_dbproxy_redis_type = "weaver.dbproxy.redis.type";

    public static final String pushNacos_weaver_dbproxy_redis_senmaster = "weaver.dbproxy.redis.senmaster";

    /**
     * This shares its senmaster suffix with the dbproxy key above, so the two differ only by their
     * middle part.
     */
    public static final String pushNacos_weaver_state_redis_senmaster = "weaver.state.redis.senmaster";

    public static final String pushNacos_weaver_state_redis_addr = "weaver.state.redis.addr";

    public static final String pushNacos_weaver_state_redis_pwd = "weaver.state.redis.pwd";

    public static final String pushNacos_weaver_state_redis_type = "weaver.state.redis.type";

    public static final String pushNacos_weaver_hook_redis_addr = "weaver.hook.redis.addr";

    public static final String pushNacos_weaver_hook_redis_pwd = "weaver.hook.redis.pwd";

    public static final String pushNacos_weaver_im_mongodb_user = "weaver.im.mongodb.user";

    public static final String pushNacos_weaver_im_mongodb_pwd = "weaver.im.mongodb.pwd";

    public static final String pushNacos_weaver_im_mongodb_ip = "weaver.im.mongodb.ip";

    public static final String pushNacos_weaver_im_mongodb_port = "weaver.im.mongodb.port";

    /**
     * The mongodb name and urlParam keys are not mapped. The urlParam field uses the lower-case
     * prefix pushnacos.
     */
    public static final String pushNacos_weaver_im_mongodb_name = "weaver.im.mongodb.name";

    public static final String pushNacos_weaver_im_mongodb_addrs = "weaver.im.mongodb.addrs";

    public static final String pushnacos_weaver_im_mongodb_urlParam = "weaver.im.mongodb.urlParam";

    /**
     * Each ENV_REDIS_* value is a dotted key starting with env., and none of them appears in
     * NacosMapping.
     */
    public static final String ENV_REDIS_STANDALONE = "env.weaver.standalone.redis.addr";

    public static final String ENV_REDIS_SENTINEL = "env.weaver.cache.redis.sentinel.nodes";

    public static final String ENV_REDIS_CLUSER = "env.weaver.cache.layering-cache.redis.cluster";

    /**
     * The server list key is not paired with any upper-case name.
     */
    public static final String pushNacos_weaver_im_server_list = "weaver.im.server.list";

    /**
     * WEAVER_MIDDLE_NAME, WEAVER_MIDDLE_PWD and WEAVER_IM_USE_SECRET have upper-case field names
     * but dotted values.
     */
    public static final String WEAVER_MIDDLE_NAME = "weaver.middle.name";

    public static final String WEAVER_MIDDLE_PWD = "weaver.middle.pwd";

    /**
     * The upper-case field names do not tell which style a value uses; only the value string
     * matters to lookups.
     */
    public static final String WEAVER_IM_USE_SECRET = "weaver.im.use.secret";


    /**
     * nacos 配置项到环境变量名的映射
     */
    public static final Map<String,String> NacosMapping = new HashMap<>();

    static {
        // Keys are the dotted names, so lookup runs dotted-to-upper-case; going back needs a scan
        // of values. This is a plain HashMap filled once here, so iteration order is not insertion
        // order. The final field fixes only the reference, so later puts still change the
        // contents.
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_rabbitmq_user, ImConfigConstant.RABBITMQUSER);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_rabbitmq_pwd, ImConfigConstant.RABBITMQPWD);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_rabbitmq_host, ImConfigConstant.RABBITMQHOST);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_rabbitmq_port, ImConfigConstant.RABBITMPORT);
        // Both sides use the MONOGDB spelling, so this entry matches only keys written that way.
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_monogdb_usesql, ImConfigConstant.WEAVER_IM_MONOGDB_USESQL);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_es_addr, ImConfigConstant.WEAVER_IM_ES_ADDR);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_name, ImConfigConstant.WEAVER_IM_DRIVER_NAME);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_sqlname, ImConfigConstant.WEAVER_IM_DRIVER_SQLNAME);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_url, ImConfigConstant.WEAVER_IM_DRIVER_URL);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_user, ImConfigConstant.WEAVER_IM_DRIVER_USER);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_pwd, ImConfigConstant.WEAVER_IM_DRIVER_PWD);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mysql_dbname, ImConfigConstant.WEAVER_IM_MYSQLDBNAME);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_dbeteams, ImConfigConstant.WEAVER_IM_DBETEAMS);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_driver_secret, ImConfigConstant.WEAVER_IM_DRIVER_SECRET);
        // The dbproxy ip key maps to WEAVER_DBPROXY_REDIS_IP, whose value is the same text as its
        // field name.
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_dbproxy_redis_ip, ImConfigConstant.WEAVER_DBPROXY_REDIS_IP);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_dbproxy_redis_pwd, ImConfigConstant.WEAVER_DBPROXY_REDIS_PWD);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_state_redis_addr, ImConfigConstant.WEAVER_STATE_REDIS_ADDR);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_state_redis_pwd, ImConfigConstant.WEAVER_STATE_REDIS_PWD);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_hook_redis_addr, ImConfigConstant.WEAVER_HOOK_REDIS_ADDR);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_hook_redis_pwd, ImConfigConstant.WEAVER_HOOK_REDIS_PWD);
        // The mongodb user, pwd, ip and addrs entries each map to a constant whose value equals
        // its field name.
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mongodb_user, ImConfigConstant.WEAVER_IM_MONGODB_USER);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mongodb_pwd, ImConfigConstant.WEAVER_IM_MONGODB_PWD);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mongodb_ip, ImConfigConstant.WEAVER_IM_MONGODB_IP);
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mongodb_addrs, ImConfigConstant.WEAVER_IM_MONGODB_ADDRS);
        // The target is MONGODB_PORT, whose value is WEAVER_IM_MONGODB_PORT.
        // get(weaver.im.mongodb.port) therefore returns WEAVER_IM_MONGODB_PORT, not MONGODB_PORT.
        NacosMapping.put(ImConfigConstant.pushNacos_weaver_im_mongodb_port, ImConfigConstant.MONGODB_PORT);
    }

}
