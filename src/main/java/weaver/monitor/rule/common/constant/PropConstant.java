/*
 * Names the property keys written into service configurations for Elasticsearch, Kafka, Redis, CAS
 * ticket Redis, RabbitMQ, MongoDB, ZooKeeper and the front-end monitoring stores. It also names
 * two properties files and an "env." prefix. Two entries are regular expressions rather than
 * literal keys: one matches datasource URL keys and one captures the key inside
 * env.weaver.dataMap[...].
 */
package weaver.monitor.rule.common.constant;

/**
 * prop配置文件中的属性名
 */
public class PropConstant {

    /**
     * This value and the two .properties entries below are file names, not keys, even though they
     * sit among key constants.
     */
    public static final String ENV_PROP = "weaver-env.properties";

    /**
     * The trailing dot belongs to the prefix, so a key appended to it reads as env.<key>.
     */
    public static final String ENV_PREFIX = "env.";
    
    //推送ES
    public static final String ELASTIC_HOST = "weaver.common.esearch.client.elasticsearch.hosts";
    public static final String ELASTIC_ACCOUNT = "weaver.common.esearch.client.elasticsearch.account";
    public static final String ELASTIC_PASSWORD = "weaver.common.esearch.client.elasticsearch.password";
    public static final String SPRING_ELASTIC_URI = "spring.elasticsearch.rest.uris";
    public static final String SPRING_ELASTIC_USERNAME = "spring.elasticsearch.rest.username";
    public static final String SPRING_ELASTIC_PASSWORD = "spring.elasticsearch.rest.password";

    //推送kafka
    public static final String KAFKA_HOST = "spring.kafka.bootstrap-servers";
    
    //推送redis
    public static final String REDIS_CACHE_HOST = "weaver.cache.layering-cache.redis.host";
    public static final String REDIS_CACHE_PORT = "weaver.cache.layering-cache.redis.port";
    /**
     * Two Redis key families are kept side by side: the weaver.cache.layering-cache ones above and
     * the short redis.* ones below. The prefixes differ, so writing one family leaves the other
     * untouched.
     */
    public static final String REDIS_CACHE_DEPLOY = "weaver.cache.redis";

    //推送redis
    public static final String REDIS_HOST = "redis.host";
    public static final String REDIS_PORT = "redis.port";
    public static final String REDIS_DEPLOY = "redis.deploy";
    public static final String REDIS_CLUSTER_NODES = "redis.cluster.nodes";

    //推送weaver-cache.properties
    public static final String WEAVER_CACHE_PROPERTIES = "weaver-cache.properties";

    //推送weaver-intunifyauth-backserver-service.properties
    public static final String WEAVER_INTUNIFYAUTH_BACKSERVER_SERVICE_PROPERTIES = "weaver-intunifyauth-backserver-service.properties";

    //推送cas票据的redis
    public static final String CAS_TICKET_REGISTRY_REDIS_HOST = "cas.ticket.registry.redis.host";
    public static final String CAS_TICKET_REGISTRY_REDIS_PORT = "cas.ticket.registry.redis.port";
    public static final String CAS_TICKET_REGISTRY_REDIS_PASSWORD = "cas.ticket.registry.redis.password";

    //推送新配置
    public static final String WEAVRE_REDIS_DEPLOY = "weaver.cache.layering-cache.redis.deploy";
    /**
     * The sentinel keys that follow use the weaver.cache.redis prefix, not the
     * weaver.cache.layering-cache.redis prefix of the deploy, cluster and password keys just
     * above.
     */
    public static final String WEAVRE_REDIS_CLUSTER = "weaver.cache.layering-cache.redis.cluster";
    public static final String WEAVRE_REDIS_PASSWORD = "weaver.cache.layering-cache.redis.password";
    public static final String WEAVRE_REDIS_SENTINEL = "weaver.cache.redis.sentinel.nodes";
    public static final String WEAVRE_REDIS_SENTINEL_MASTER = "weaver.cache.redis.sentinel.master";

    public static final String RABBITMQ_HOST = "spring.rabbitmq.host";
    public static final String RABBITMQ_PORT = "spring.rabbitmq.port";
    public static final String RABBITMQ_USER = "spring.rabbitmq.username";
    public static final String RABBITMQ_PASSWORD = "spring.rabbitmq.password";
    
    public static final String MONGODB_HOST = "spring.data.mongodb.host";
    public static final String MONGODB_PORT = "spring.data.mongodb.port";
    public static final String MONGODB_USER = "spring.data.mongodb.username";
    public static final String MONGODB_PASSWORD = "spring.data.mongodb.password";
    /**
     * The ZooKeeper key is camelCase (fs.zookeeperUrl) and must be matched exactly in that form.
     */
    public static final String ZOOKEEPER_HOST = "fs.zookeeperUrl";

    /**
     * As a Java regex, this matches any text containing ".datasource" followed later by ".url".
     * For example, "spring.datasource.url" matches, with the leading .* taking "spring" and the
     * middle .* taking nothing, and so does "spring.datasource.druid.url", where the middle .*
     * takes ".druid".
     */
    public static final String DATASOURCE_URL = ".*\\.datasource.*\\.url";

    //推送前台性能监控ES配置
    public static final String FRONT_ES_HOST = "weaver.performance.es.server.ip";
    public static final String FRONT_ES_PORT = "weaver.performance.es.server.port";
    public static final String FRONT_ES_USER = "weaver.performance.es.server.username";
    public static final String FRONT_ES_PASSWORD = "weaver.performance.es.server.password";

    //推送前台监控ES配置
    public static final String MONITOR_ES_HOST = "weaver.front.monitor.es.server.ip";
    public static final String MONITOR_ES_PORT = "weaver.front.monitor.es.server.port";
    public static final String MONITOR_ES_USER = "weaver.front.monitor.es.server.username";
    public static final String MONITOR_ES_PASSWORD = "weaver.front.monitor.es.server.password";

    //推送架构管理ES配置
    public static final String ARCH_ES_HOST = "weaver.architecture.es.server.ip";
    public static final String ARCH_ES_PORT = "weaver.architecture.es.server.port";
    public static final String ARCH_ES_USER = "weaver.architecture.es.server.username";
    public static final String ARCH_ES_PASSWORD = "weaver.architecture.es.server.password";

    //推送前台监控RabbitMQ配置
    public static final String MONITOR_RABBITMQ_HOST = "monitor.rabbitmq.host";

    //CAS客户端开关
    public static final String WEAVER_CAS_CLIENT_ENABLE = "weaver.cas.client.enable";
    //熔断器
    public static final String FEIGN_HYSTRIX_ENABLED = "feign.hystrix.enabled";

    /**
     * Regex with one capture group that takes everything inside the brackets up to the first ']'.
     * For example, "env.weaver.dataMap[domain]" gives group 1 = "domain"; the escaped dots match
     * only literal dots.
     */
    public static final String ENV_DOMAIN = "env\\.weaver\\.dataMap\\[([^\\]]+)\\]";
}
