/*
 * Holds a fixed catalogue of inspection rules, one enum constant per checked setting. Each
 * constant pairs a group, a display label, an item key, a CheckHandlerType, an expected value and
 * remediation text. A caller finds a rule by item key through get, or lists a group's keys through
 * getItemsByGroupName, then calls check with the observed value. check passes that value, together
 * with the rule's expected value, to the handler the rule's type supplies. No method writes the
 * fields after construction, and both lookups scan values() in declaration order, so the order of
 * the constants decides which rule a shared key resolves to.
 */
package weaver.monitor.rule.common.serviceInspection.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Every constant passes its arguments in constructor order: groupName, project, item, type, value,
 * suggest. That is not the order of the field declarations further down. Five of the six are
 * Strings, so swapping two of them still compiles; the mistake shows up only as a missed lookup, a
 * wrong expectation or misplaced text.
 */
public enum ConfigRules {
    /**
     * The weaver-config group covers application properties. getItemsByGroupName("weaver-config")
     * returns these keys in declaration order, from logging.level through
     * weaver.cache.limit.apWhiteList, with the wildcard rule contributing its value instead of its
     * key.
     */
    WEAVER_LOGGING_LEVEL("weaver-config", "日志级别", "logging.level", CheckHandlerType.FIXED, "error", "调整问题配置文件,logging.level 开头并且是debug或者info结尾的需要都改成error"),

    WEAVER_LIMITCURRENT_ENABLE("weaver-config", "卡慢限流", "weaver.limitCurrent.enable", CheckHandlerType.FIXED, "true", "调整问题配置文件,将配置改为false的全部去掉或者改为true"),

    WEAVER_MYBATIS_PLUS_MULTINONE_BIG_LIMIT_SQL_FLAG("weaver-config", "大结果集限流", "weaver.mybatis-plus.multinone.big.limit.sql.flag", CheckHandlerType.FIXED, "true", "调整问题配置文件,false的改为true"),

    WEAVER_MYBATIS_PLUS_EXTERNAL_BIG_LIMIT_SQL_SIZE("weaver-config", "大结果集限流", "weaver.mybatis-plus.external.big.limit.sql.size", CheckHandlerType.FIXED, "100000", "调整问题配置文件,将值设置成100000"),

    WEAVER_SPRING_DATASOURCE_DRUID_REMOVEABANDONED("weaver-config", "连接池是否启用废弃连接回收", "spring.datasource.druid.removeAbandoned", CheckHandlerType.FIXED, "false", "调整问题配置文件,将值设置成false"),

    WEAVER_SPRING_DATASOURCE_DRUID_REMOVEABANDONEDTRACE("weaver-config", "连接池废弃连接堆栈跟踪", "spring.datasource.druid.removeAbandonedTrace", CheckHandlerType.FIXED, "true", "调整问题配置文件,将值设置成true"),

    /**
     * This and the next two SIMPLED rules carry an expected number but an empty suggest string.
     * Any caller that displays suggest for one of them shows nothing.
     */
    WEAVER_SPRING_DATASOURCE_DRUID_INITIALSIZE("weaver-config", "连接池初始连接数", "spring.datasource.druid.initialSize", CheckHandlerType.SIMPLED, "30", ""),

    WEAVER_SPRING_DATASOURCE_DRUID_MINIDLE("weaver-config", "连接池最小空闲连接数", "spring.datasource.druid.minIdle", CheckHandlerType.SIMPLED, "30", ""),

    WEAVER_SPRING_DATASOURCE_DRUID_MAXACTIVE("weaver-config", "连接池最大活跃连接数", "spring.datasource.druid.maxActive", CheckHandlerType.SIMPLED, "100", ""),

    WEAVER_MYBATIS_PLUS_ENABLE_TENANTMONITOR("weaver-config", "租户字段检测功能", "weaver.mybatis-plus.enable_tenantmonitor", CheckHandlerType.FIXED, "false", "调整问题配置文件,注释掉该配置项"),

    /**
     * The item key "**" marks a wildcard rule. getItemsByGroupName reports this rule's value, the
     * logger class name, instead of the key. get reaches it only when given the literal "**",
     * since equalsIgnoreCase matches no other string to it.
     */
    WEAVER_MYBATIS_SQLLOG("weaver-config", "mybatis-sql日志", "**", CheckHandlerType.FORBID, "org.apache.ibatis.logging.stdout.StdOutImpl", "调整问题配置文件,注释掉该配置项"),

    /**
     * This and the next two FORBID_ITEM rules hand an empty string to their handler as the
     * expected value. Their item keys are what getItemsByGroupName reports for them.
     */
    WEAVER_SPRING_APPLICAITON_NAME("weaver-config", "Nacos配置项检查", "spring.applicaiton.name", CheckHandlerType.FORBID_ITEM, "", "调整问题配置文件,禁止配置spring.applicaiton.name属性"),

    WEAVER_DUBBO_CONSUMER_TIMEOUT("weaver-config", "Nacos配置项检查", "dubbo.consumer.timeout", CheckHandlerType.FORBID_ITEM, "", "调整问题配置文件,禁止配置dubbo.consumer.timeout属性"),

    WEAVER_DUBBO_PROVIDER_DEPLAY("weaver-config", "Nacos配置项检查", "dubbo.provider.deplay", CheckHandlerType.FORBID_ITEM, "", "调整问题配置文件,禁止配置dubbo.provider.deplay属性"),

    /**
     * The expected value here is a URL parameter fragment, not a whole URL. It is passed to the
     * CONTAIN handler exactly as written.
     */
    WEAVER_SPRING_DATASOURCE_URL("weaver-config", "数据库url", "spring.datasource.url", CheckHandlerType.CONTAIN, "autoReconnect=true", "调整问题配置文件,spring.datasource.url需要有jdbc参数 autoReconnect=true配置"),

    WEAVER_CACHE_LIMIT_APWHITELIST("weaver-config", "缓存性能优化", "weaver.cache.limit.apWhiteList", CheckHandlerType.NOT_CONTAIN, "KEYZSET:BCW-v4.0:getCachedSyncSettings", "调整问题配置文件,将,KEYZSET:BCW-v4.0:getCachedSyncSettings从配置值中去掉"),

    /**
     * JVM rules keep the leading -XX: of each launch flag in the item key, so a lookup through get
     * must include that prefix. LOWER_LIMIT values such as 2048m carry a unit suffix inside the
     * string; this enum never parses them, and the handler receives them unchanged.
     */
    JVM_MAXMETASPACESIZE("JVM", "应用启动参数", "-XX:MaxMetaspaceSize", CheckHandlerType.LOWER_LIMIT, "2048m", "单体必须设置3G，组合必须设置2g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    JVM_MAXDIRECTMEMORYSIZE("JVM", "应用启动参数", "-XX:MaxDirectMemorySize", CheckHandlerType.LOWER_LIMIT, "1000m", "单体1.5g，组合1g ;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * The NEED_ITEM rules in this group have empty expected values, except CompileThreshold
     * further down, which supplies 100000.
     */
    JVM_USEG1GC("JVM", "应用启动参数", "-XX:+UseG1GC", CheckHandlerType.NEED_ITEM, "", "启动参数中必须增加 -XX:+UseG1GC 参数 ,去掉 -XX:+UseConcMarkSweepGC 和 -XX:+UseParNewGC 参数;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    JVM_DISABLEEXPLICITGC("JVM", "应用启动参数", "-XX:+DisableExplicitGC", CheckHandlerType.NEED_ITEM, "", "增加参数 -XX:+DisableExplicitGC ;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    JVM_INITIALCODECACHESIZE("JVM", "应用启动参数", "-XX:InitialCodeCacheSize", CheckHandlerType.FIXED, "128m", "标准配置 -XX:InitialCodeCacheSize=128m ;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    JVM_COMPILETHRESHOLD("JVM", "应用启动参数", "-XX:CompileThreshold", CheckHandlerType.NEED_ITEM, "100000", "增加参数 -XX:CompileThreshold=100000 ;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    JVM_RESERVEDCODECACHESIZE("JVM", "应用启动参数", "-XX:ReservedCodeCacheSize", CheckHandlerType.LOWER_LIMIT, "512m", "标准配置(微服务:-XX:ReservedCodeCacheSize=512m 单体:-XX:ReservedCodeCacheSize=1024m) ;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * Hostname is a one-rule group, so getItemsByGroupName("Hostname") returns the single key
     * "hostname".
     */
    SERVER_HOSTNAME("Hostname", "系统设置hosts配置", "hostname", CheckHandlerType.NEED_ITEM, "", "hostname需要配置;具体调整方式请咨询王磊"),

    /**
     * Both DiskSpeed rules share one group, so getItemsByGroupName("DiskSpeed") returns
     * ["diskSpeed", "dbDiskSpeed"]. Their thresholds carry the unit MB/s inside the value string.
     */
    SERVER_DISKSPEED("DiskSpeed", "服务器磁盘性能","diskSpeed", CheckHandlerType.LOWER_LIMIT, "5MB/s", "应用/周边服务器：结果是5M以上算一般，10M以上最好;建议更换性能更好的磁盘"),

    SERVER_DBDISKSPEED("DiskSpeed", "数据库服务器磁盘性能","dbDiskSpeed", CheckHandlerType.LOWER_LIMIT, "10MB/s", "数据库服务器：结果是10M/s以上算一般，20M以上最好;建议更换性能更好的磁盘"),

    /**
     * UPPER_LIMIT rules such as this one and diskSpace bound the observed value from above. The
     * value carries a unit ("10ms") or none ("85"), exactly as written here.
     */
    SERVER_PING("ping", "应用服务器其他中间件网络检查","ping", CheckHandlerType.UPPER_LIMIT, "10ms", "应用到周边服务器的网络延迟要在10ms以内;建议优化服务器直接的网络"),

    SERVER_NFS("NFS", "NFS挂载盘性能检查", "nfsTarget", CheckHandlerType.LOWER_LIMIT, "5MB/s", "应用/周边服务器：结果是5M以上算一般，10M以上最好;建议更换性能更好的磁盘"),

    SERVER_DISKSPACE("DiskSpace", "服务器磁盘空间检查", "diskSpace", CheckHandlerType.UPPER_LIMIT, "85", "挂载点磁盘空间已占用超过85%，请注意及时清理冗余文件或扩容"),

    SERVER_TOO_MANY_OPEN_FILES_INSTANCES("TooManyOpenFiles", "服务器TooManyOpenFiles优化配置检查", "fs.inotify.max_user_instances", CheckHandlerType.LOWER_LIMIT, "8192", "要求fs.inotify.max_user_instance参数值不低于8192;执行命令:echo \"fs.inotify.max_user_instances=8192\" | sudo tee -a /etc/sysctl.conf,执行 sudo sysctl -p 生效,具体调整方式请咨询王磊"),

    SERVER_TOO_MANY_OPEN_FILES_WATCHES("TooManyOpenFiles", "服务器TooManyOpenFiles优化配置检查", "fs.inotify.max_user_watches", CheckHandlerType.LOWER_LIMIT, "524288", "要求fs.inotify.max_user_watches参数值不低于524288;执行命令:echo \"fs.inotify.max_user_watches=524288\" | sudo tee -a /etc/sysctl.conf,执行 sudo sysctl -p 生效,具体调整方式请咨询王磊"),

    SERVER_TIME_ZONE("TimeZone", "服务器时区检查", "timeZone", CheckHandlerType.CONTAIN, "+0800", "要求时区为东八区"),

    SERVER_SELINUX("SELinux", "SELinux检查", "SELinux", CheckHandlerType.FIXED, "Disabled", "要求关闭SELinux;问题服务器执行命令:setenforce 0 && sed -i 's/SELINUX=enforcing/SELINUX=disabled/g' /etc/selinux/config,执行完后找空闲时间重启服务器"),

    /**
     * The expected value lists two alternatives joined by a comma. This enum never splits it; the
     * whole string is the second argument to the handler.
     */
    SERVER_LOCALE("Locale", "服务器编码检查", "locale", CheckHandlerType.REVERSE_CONTAIN, "zh_CN.UTF-8,en_US.UTF-8","要求服务器编码为zh_CN.UTF-8或en_US.UTF-8;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_IPV6_DISABLED("IPv6Disabled", "服务器IPv6禁用检查", "IPv6Disabled", CheckHandlerType.FIXED, "net.ipv6.conf.all.disable_ipv6 = 1","要求服务器禁用IPv6;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * The RANGE value holds two numbers joined by a comma. It reaches the handler as one unsplit
     * string.
     */
    SERVER_JAVA_VERSION("JavaVersion", "服务JDK版本检查", "javaVersion", CheckHandlerType.RANGE, "180201,189999", "要求JDK版本为1.8.0_201或更高版本，但不能超过8这个大版本"),

    /**
     * Three LinuxCheck rules reuse the project label of the SELinux rule. project is display text
     * only: neither get nor getItemsByGroupName reads it, so a repeated label changes no lookup.
     */
    SERVER_SERVICE_IPTABLES_STATUS("LinuxCheck", "SELinux检查", "service.iptables.status", CheckHandlerType.FIXED, "disabled", "要求关闭防火墙;具体调整方式请咨询王磊"),

    SERVER_SYSTEMCTL_STATUS_FIREWALLD("LinuxCheck", "SELinux检查", "systemctl.status.firewalld", CheckHandlerType.FIXED, "disabled", "要求关闭防火墙;具体调整方式请咨询王磊"),

    SERVER_SSHD_CONFIG_SSH_RSA("LinuxCheck", "SELinux检查", "sshd_config.ssh_rsa", CheckHandlerType.CONTAIN, "ssh_rsa", "要求配置ssh_rsa;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_UNZIP("LinuxCheck", "LinuxCheck", "unzip", CheckHandlerType.FIXED, "true", "要求安装unzip;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_VM_MAX_MAP_COUNT("LinuxCheck", "LinuxCheck", "vm.max_map_count", CheckHandlerType.FIXED, "262144", "建议值为：262144;修改文件/etc/sysctl.conf,追加或者修改成vm.max_map_count=262144,保存文件后执行 sudo sysctl -p 生效;具体调整方式请咨询王磊"),

    /**
     * groupNameService members are spread across the list: these four, the process and font rules,
     * REDIS_MAXTOTAL and ONLINE_WS_PORT. getItemsByGroupName filters on groupName, not position,
     * so members of a group need not be adjacent.
     */
    SERVER_RC_LOCAL_RABBITMQ("groupNameService", "周边服务自启动配置检查", "rc.local_rabbitmq", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入rabbitmq服务启动命令;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_RC_LOCAL_NACOS("groupNameService", "周边服务自启动配置检查", "rc.local_nacos", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入nacos服务启动命令;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_RC_LOCAL_NGINX("groupNameService", "周边服务自启动配置检查", "rc.local_nginx", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入nginx服务启动命令;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_RC_LOCAL_EMONITOR("groupNameService", "周边服务自启动配置检查", "rc.local_emonitor", CheckHandlerType.CONTAIN, "true", "请在rc.local中写入emonitor服务启动命令;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_PROCESS360("groupNameService", "异常进程检查", "360process", CheckHandlerType.FIXED, "true", "服务器禁止安装360杀毒软件"),

    SERVER_FONT_SERIF("groupNameService", "服务器安装字体检查", "server.font.Serif", CheckHandlerType.FIXED, "true", "需要安装思源宋体可变字体：SourceHanSerif-VF.ttf;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    SERVER_FONT_SANS("groupNameService", "服务器安装字体检查", "server.font.Sans", CheckHandlerType.FIXED, "true", "需要安装思源黑体可变字体：SourceHanSans-VF.ttf;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * RabbitMQService and TomcatService here are separate groups from TomcatCheck further down.
     * The case-insensitive match compares the whole group string, so similar names never merge.
     */
    RABBITMQ_RABBITMQ_PERMISSIONS("RabbitMQService", "RabbitMQ配置文件权限检查", "rabbitmq_permissions", CheckHandlerType.REVERSE_CONTAIN, "755", "要求/etc/rc.d/rc.local权限为755;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    TOMCAT_PERMISSIONS("TomcatService", "Tomcat根目录权限检查","tomcat_permissions", CheckHandlerType.REVERSE_CONTAIN, "755", "要求tomcat根目录权限为755;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    RABBITMQ_VM_MEMORY_HIGH_WATERMARK_ABSOLUTE("RabbitMQService", "中间件rabbitmq配置","vm_memory_high_watermark.absolute", CheckHandlerType.LOWER_LIMIT, "2GB", "值需要大于等于2GB;具体调整方式请咨询王磊"),

    /**
     * The braces are literal characters in the expected value. Nothing in this enum substitutes a
     * placeholder before the value reaches the handler.
     */
    RABBITMQ_SYS_PREFIX("RabbitMQService", "中间件rabbitmq配置","install_dir", CheckHandlerType.FIXED, "SYS_PREFIX={{ INSTALL_DIR }}", "要求属性值：SYS_PREFIX={{ INSTALL_DIR }};具体调整方式请咨询王磊"),

    /**
     * The item key equals the expected value. A lookup through get must pass the whole braced
     * string, including the space after the comma.
     */
    RABBITMQ_CLUSTER_PARTITION_HANDLING("RabbitMQService", "中间件rabbitmq配置","{cluster_partition_handling, autoheal}", CheckHandlerType.FIXED, "{cluster_partition_handling, autoheal}", "要求属性值：{cluster_partition_handling, autoheal};具体调整方式请咨询王磊"),

    RABBITMQ_SSL("RabbitMQService", "中间件rabbitmq配置","rabbitmq_ssl", CheckHandlerType.UPPER_LIMIT, "111", "要求属性值：SSL版本<=1.1.1 高版本erlang会报错 具体调整方式请咨询王磊"),

    RABBITMQ_VERSION("RabbitMQService", "RabbitMQ版本检查","rabbitmq_version", CheckHandlerType.REVERSE_CONTAIN, "3.7.27", "要求RabbitMQ版本为3.7.27;具体调整方式请咨询王磊"),

    RABBITMQ_LIMITNOFILE("RabbitMQService", "容器化rabbitmq内存无限增长的问题检查","LimitNOFILE", CheckHandlerType.FIXED, "65535", "要求LimitNOFILE=65535具体调整方式请咨询王磊"),

    RABBITMQ_PLUGIN_MANAGEMENT("RabbitMQService", "RabbitMQ插件检查","rabbitmq.plugin.rabbitmq_management", CheckHandlerType.FIXED, "true", "需要安装此插件：rabbitmq-managment;具体调整方式请咨询王磊"),

    /**
     * The expected value is the two-character string of single quotes, not an empty string. The
     * three rename-command rules below use the same two characters.
     */
    REDIS_SAVE("RedisService", "REDIS巡检持久化配置","save", CheckHandlerType.FIXED, "''", "修改配置文件redis.conf，注释原来save配置并添加 save '' ;具体调整方式请咨询赵强"),

    REDIS_TIMEOUT("RedisService", "REDIS空闲多久断开","timeout", CheckHandlerType.FIXED, "0", "修改配置文件redis.conf，设置成0 ;具体调整方式请咨询赵强"),

    REDIS_MAXCLIENTS("RedisService", "REDIS巡检limit配置","maxclients", CheckHandlerType.LOWER_LIMIT, "30000", "修改配置文件redis.conf，maxclients值需要大于等于30000 ;具体调整方式请咨询赵强"),

    REDIS_MAXMEMORY("RedisService", "REDIS巡检limit配置","maxmemory", CheckHandlerType.FIXED, "4gb", "修改配置文件redis.conf，调整为4gb;具体调整方式请咨询赵强"),

    REDIS_MAXMEMORY_POLICY("RedisService", "REDIS巡检limit配置","maxmemory-policy", CheckHandlerType.FIXED, "allkeys-lru", "修改配置文件redis.conf，调整为allkeys-lru;具体调整方式请咨询赵强"),

    REDIS_REDIS_FLUSHDB("RedisService", "Redis高危命令检查","rename-command flushdb", CheckHandlerType.FIXED, "''", "修改配置文件redis.conf，调整为rename-command flushdb '';具体调整方式请咨询赵强"),

    REDIS_REDIS_FLUSHALL("RedisService", "Redis高危命令检查","rename-command flushall", CheckHandlerType.FIXED, "''", "修改配置文件redis.conf，调整为rename-command flushall '';具体调整方式请咨询赵强"),

    REDIS_REDIS_FLUSHKEYS("RedisService", "Redis高危命令检查","rename-command keys", CheckHandlerType.FIXED, "''", "修改配置文件redis.conf，调整为rename-command keys '';具体调整方式请咨询赵强"),

    REDIS_MEMALLOCATOR("RedisService", "REDIS内存分配器检查","redis-mem_allocator", CheckHandlerType.CONTAIN, "jemalloc", "Redis内存分配器标准需指定为：jemalloc;具体调整方式请咨询赵强"),

    /**
     * The REDIS prefix of this constant name does not decide where it is listed. groupName alone
     * does, and it places the rule in groupNameService.
     */
    REDIS_MAXTOTAL("groupNameService", "单体缓存配置检查","weaver.cache.layering-cache.redis.maxTotal", CheckHandlerType.FIXED, "300", "修改本地配置文件weaver-cache.properties，要求属性值：weaver.cache.layering-cache.redis.maxTotal=300;具体调整方式请咨询赵强"),

    /**
     * ES thresholds use "2g", while the ELK rules further down use "4G". Both are passed to the
     * handler exactly as written, case included.
     */
    ES_XMX("ESService", "微搜ES内存配置","ES_Xmx", CheckHandlerType.LOWER_LIMIT, "2g", "es安装目录下 config/jvm.options 中Xms 和Xmx 这两个需要设置成一致，不能低于2g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XMS("ESService", "微搜ES内存配置","ES_Xms", CheckHandlerType.LOWER_LIMIT, "2g", "es安装目录下 config/jvm.options 中Xms 和Xmx 这两个需要设置成一致，不能低于2g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_HTTP_CORS_ENABLED("ESService", "微搜ES配置检查" ,"http.cors.enabled", CheckHandlerType.FIXED, "true", "要求属性值：http.cors.enabled: true;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * The Java escapes make the expected value three characters: a double quote, an asterisk and a
     * double quote.
     */
    ES_HTTP_CORS_ALLOWORIGIN("ESService", "微搜ES配置检查" ,"http.cors.allow-origin", CheckHandlerType.FIXED, "\"*\"", "要求属性值：http.cors.allow-origin: \"*\";（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_LICENSE_SELF_GENERATED_TYPE("ESService", "微搜ES配置检查" ,"xpack.license.self_generated.type", CheckHandlerType.FIXED, "basic", "要求属性值：xpack.license.self_generated.type: basic;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_TRANSPORT_SSL_ENABLED("ESService", "微搜ES配置检查" ,"xpack.security.transport.ssl.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.security.transport.ssl.enabled: false;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_ENABLED("ESService", "微搜ES配置检查" ,"xpack.security.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.security.enabled: false;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_ML_ENABLED("ESService", "微搜ES配置检查" ,"xpack.ml.enabled", CheckHandlerType.FIXED, "false", "要求属性值：xpack.ml.enabled: false;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_TRANSPORT_SSL_VERIFICATION_MODE("ESService", "微搜ES配置检查" ,"xpack.security.transport.ssl.verification_mode", CheckHandlerType.FIXED, "certificate", "要求属性值：xpack.security.transport.ssl.verification_mode: certificate;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_TRANSPORT_SSL_KEY("ESService", "微搜ES配置检查" ,"xpack.security.transport.ssl.key", CheckHandlerType.FIXED, "certs/za-test.key", "要求属性值：xpack.security.transport.ssl.key: certs/za-test.key;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_TRANSPORT_SSL_CERTIFICATE("ESService", "微搜ES配置检查" ,"xpack.security.transport.ssl.certificate", CheckHandlerType.FIXED, "certs/za-test.crt", "要求属性值：xpack.security.transport.ssl.certificate: certs/za-test.crt;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_XPACK_SECURITY_TRANSPORT_SSL_CERTIFICATE_AUTHORITIES("ESService", "微搜ES配置检查" ,"xpack.security.transport.ssl.certificate_authorities", CheckHandlerType.FIXED, "certs/ca.crt", "要求属性值：xpack.security.transport.ssl.certificate_authorities: certs/ca.crt;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * ES rules are split across three groups: ESService, ElasticsearchService and
     * ElasticsearchPluginService. A caller needing all of them must query each group.
     */
    ES_VERSION("ESService", "微搜ES配置检查" ,"ES_version", CheckHandlerType.FIXED, "7.17.18", "要求版本：7.17.18"),

    ES_ACTION_AUTO_CREATE_INDEX("ElasticsearchService", "ES自身配置检查", "action.auto.create.index", CheckHandlerType.FIXED, "true", "要求属性值：action.auto_create_index: true;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_CLUSTER_MAX_SHARDS_PER_NODE("ElasticsearchService", "ES自身配置检查", "cluster.max_shards_per_node", CheckHandlerType.FIXED, "5000", "要求属性值：cluster.max_shards_per_node: 5000;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_ANALYSIS_HANLP("ElasticsearchService", "ES自身配置检查", "es-grant", CheckHandlerType.FIXED, "true", "配置与标准不符，请检查;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * UN_FIXED rules, here and for the kafka, zookeeper, nacos and oracle entries below, supply
     * the value named in the suggest text as one the setting must not take.
     */
    ES_ESPIDUSER("ElasticsearchService", "ES自身配置检查", "es.pid.user", CheckHandlerType.UN_FIXED, "root", "es需要低权限运行,禁止使用root用户启动;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),
    /**
     * The four plugin rules form their own group, so
     * getItemsByGroupName("ElasticsearchPluginService") returns the four analysis-* keys in
     * declaration order.
     */
    ES_ANALYSISHANLP("ElasticsearchPluginService", "ES插件检查", "analysis-hanlp", CheckHandlerType.FIXED, "true", "es需要安装analysis-hanlp插件;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_ANALYSISDATA("ElasticsearchPluginService", "ES插件检查", "analysis-data", CheckHandlerType.FIXED, "true", "es需要安装analysis-data插件;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_ANALYSISIK("ElasticsearchPluginService", "ES插件检查", "analysis-ik", CheckHandlerType.FIXED, "true", "es需要安装analysis-ik插件;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ES_ANALYSISPINYIN("ElasticsearchPluginService", "ES插件检查", "analysis-pinyin", CheckHandlerType.FIXED, "true", "es需要安装analysis-pinyin插件;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ELK_XMX("ELKService", "ELK ES内存配置", "ELK_Xmx", CheckHandlerType.LOWER_LIMIT, "4G", "ELK es安装目录下 config/jvm.options 中Xms 和Xmx 这两个需要设置成一致，不能低于4g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ELK_XMS("ELKService", "ELK ES内存配置", "ELK_Xms", CheckHandlerType.LOWER_LIMIT, "4G", "ELK es安装目录下 config/jvm.options 中Xms 和Xmx 这两个需要设置成一致，不能低于4g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    /**
     * The group name Nginx_cahe is a different string from NginxService, so this rule never
     * appears in that group's item list. Its key also equals its expected value.
     */
    NGINX_CACHE("Nginx_cahe", "Nginx静态缓存配置", "map $sent_http_content_type $my_Cache_Control", CheckHandlerType.CONTAIN, "map $sent_http_content_type $my_Cache_Control", "必须设置nginx静态资源缓存配置，具体具体调整方式请咨询王磊"),

    /**
     * NginxService directive rules use item keys with a "nginx." prefix. The module rules below
     * use the bare module name as the key.
     */
    NGINX_SERVER_TOKENS("NginxService", "Nginx自身配置检查", "nginx.server_tokens", CheckHandlerType.CONTAIN, "server_tokens off;", "要求配置值：server_tokens off;具体具体调整方式请咨询王磊"),

    NGINX_SERVER_TAG("NginxService", "Nginx自身配置检查", "nginx.server_tag", CheckHandlerType.CONTAIN, "server_tag off;", "要求配置值：server_tag off;具体具体调整方式请咨询王磊"),

    NGINX_WORKER_CONNECTIONS("NginxService", "Nginx自身配置检查", "nginx.worker_connections", CheckHandlerType.CONTAIN, "worker_connections 65535", "要求配置值：worker_connections 65535;具体具体调整方式请咨询王磊"),

    NGINX_UPSTREAM_CHECK_MODULE_MASTER("NginxService", "Nginx自身配置检查", "nginx_upstream_check_module-master", CheckHandlerType.FIXED, "true", "要求安装模块：nginx_upstream_check_module-master;具体具体调整方式请咨询王磊"),

    NGINX_STICKY_MODULE_NG("NginxService", "Nginx自身配置检查", "nginx-sticky-module-ng", CheckHandlerType.FIXED, "true", "要求安装模块：nginx-sticky-module-ng;具体具体调整方式请咨询王磊"),

    NGINX_HTTP_UPSTREAM_SESSION_STICKY_MODULE("NginxService", "Nginx自身配置检查", "ngx_http_upstream_session_sticky_module", CheckHandlerType.FIXED, "true", "要求安装模块：ngx_http_upstream_session_sticky_module;具体具体调整方式请咨询王磊"),

    NGINX_HEADER_HOST("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header Host", CheckHandlerType.FIXED, "proxy_set_header Host $http_host;", "要求配置值：proxy_set_header Host $http_host;具体具体调整方式请咨询王磊"),

    NGINX_HEADER_SHeader("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header S-Header", CheckHandlerType.FIXED, "proxy_set_header S-Header foreign;", "要求配置值：proxy_set_header S-Header foreign;具体具体调整方式请咨询王磊"),

    NGINX_HEADER_XREALIP("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header X-Real-IP", CheckHandlerType.FIXED, "proxy_set_header X-Real-IP $remote_addr;", "要求配置值：proxy_set_header X-Real-IP $remote_addr;具体具体调整方式请咨询王磊"),

    NGINX_HEADER_XFORWARDEDFOR("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header X-Forwarded-For", CheckHandlerType.FIXED, "proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;", "要求配置值：proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;具体具体调整方式请咨询王磊"),

    NGINX_HEADER_SCHEMA("NginxService", "Nginx自身配置检查", "nginx.proxy_set_header Scheme", CheckHandlerType.FIXED, "proxy_set_header Scheme $scheme;", "要求配置值：proxy_set_header Scheme $scheme;具体具体调整方式请咨询王磊"),

    /**
     * The expected value contains a run of spaces. Whitespace is part of the string handed to the
     * handler.
     */
    NGINX_REDIRECT("NginxService", "Nginx自身配置检查", "nginx.proxy_redirect", CheckHandlerType.FIXED, "proxy_redirect     off;", "要求配置值：proxy_redirect     off;具体具体调整方式请咨询王磊"),

    NGINX_CONNECT_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_connect_timeout", CheckHandlerType.FIXED, "proxy_connect_timeout 2s;", "要求配置值：proxy_connect_timeout 2s;具体具体调整方式请咨询王磊"),

    NGINX_READ_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_read_timeout", CheckHandlerType.FIXED, "proxy_read_timeout 300s;", "要求配置值：proxy_read_timeout 300s;具体具体调整方式请咨询王磊"),

    NGINX_SEND_TIMEOUT("NginxService", "Nginx自身配置检查", "nginx.proxy_send_timeout", CheckHandlerType.FIXED, "proxy_send_timeout 300s;", "要求配置值：proxy_send_timeout 300s;具体具体调整方式请咨询王磊"),

    NGINX_BUFFER_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_buffer_size", CheckHandlerType.FIXED, "proxy_buffer_size 64k;", "要求配置值：proxy_buffer_size 64k;具体具体调整方式请咨询王磊"),

    NGINX_BUFFERS("NginxService", "Nginx自身配置检查", "nginx.proxy_buffers", CheckHandlerType.FIXED, "proxy_buffers 4 32k;", "要求配置值：proxy_buffers 4 32k;具体具体调整方式请咨询王磊"),

    NGINX_BUSY_BUFFERS_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_busy_buffers_size", CheckHandlerType.FIXED, "proxy_busy_buffers_size 64k;", "要求配置值：proxy_busy_buffers_size 64k;具体具体调整方式请咨询王磊"),

    NGINX_TEMP_FILE_WRITE_SIZE("NginxService", "Nginx自身配置检查", "nginx.proxy_temp_file_write_size", CheckHandlerType.FIXED, "proxy_temp_file_write_size 64k;", "要求配置值：proxy_temp_file_write_size 64k;具体具体调整方式请咨询王磊"),

    NGINX_CHECK_SHM_SIZE("NginxService", "Nginx自身配置检查", "nginx.check_shm_size", CheckHandlerType.FIXED, "check_shm_size 100M;", "要求配置值：check_shm_size 100M;具体具体调整方式请咨询王磊"),

    NGINX_LOG_FORMAT("NginxService", "Nginx自身配置检查", "nginx_log_format", CheckHandlerType.FIXED, "true", "错误的日志格式配置，请修改;具体具体调整方式请咨询王磊"),

    /**
     * Emonitor settings store their numbers as strings, so "0", "1" and "180" reach the handler as
     * text.
     */
    EMONITOR_THREAD_STATUS("EmonitorLogConfig", "运维平台日志收集配置", "threadStatus", CheckHandlerType.FIXED, "0", "关闭运维平台的线程日志采集功能"),

    EMONITOR_JSTACK_STATUS("EmonitorLogConfig", "运维平台日志收集配置", "jstackStatus", CheckHandlerType.FIXED, "1", "开启所有服务的jstack日志"),

    EMONITOR_JSTACK_PERIOD("EmonitorLogConfig", "运维平台日志收集配置", "jstackPeriod", CheckHandlerType.FIXED, "180", "jstack日志频率建议设置180s"),

    EMONITOR_ROBOT_PID_USER("Emonitor-robot", "运维平台代理节点检查", "emonitor.robot.pid.user", CheckHandlerType.FIXED, "root", "运维平台代理节点在ubuntu环境下需要使用root用户启动"),

    TOMCAT_VERSION("TomcatCheck", "Tomcat版本检查", "tomcatVersion", CheckHandlerType.LOWER_LIMIT, "85650", "要求Tomcat版本为8.5.96或以上"),

    /**
     * "-1" is kept as text. Whether a negative value is accepted depends on the FIXED handler, not
     * on this enum.
     */
    TOMCAT_MAX_POST_SIZE("TomcatCheck", "Tomcat上传文件大小限制检查", "tomcatMaxPostSize", CheckHandlerType.FIXED, "-1", "要求MaxPostSize值为-1（不限制上次文件大小）;具体具体调整方式请咨询王磊"),

    TOMCAT_CACHING_ALLOWED("TomcatCheck", "Tomcat缓存配置检查", "cachingAllowed", CheckHandlerType.FIXED, "true", "要求属性值：<Resources cachingAllowed=\"true\";具体具体调整方式请咨询王磊"),

    TOMCAT_CACHE_MAX_SIZE("TomcatCheck", "Tomcat缓存配置检查", "cacheMaxSize", CheckHandlerType.FIXED, "1000000", "要求属性值：cacheMaxSize=\"1000000\";具体具体调整方式请咨询王磊"),

    //<Context cookieProcessor="org.apache.tomcat.util.http.LegacyCookieProcessor"
    TOMCAT_COOKIE_CLASS_NAME("TomcatCheck", "Tomcat Cookie配置检查", "CookieProcessorClassName", CheckHandlerType.FIXED, "org.apache.tomcat.util.http.LegacyCookieProcessor", "要求属性值CookieClassName：org.apache.tomcat.util.http.LegacyCookieProcessor;具体具体调整方式请咨询王磊"),

    /**
     * The shutdown port expectation is the text "-1", matching the form of tomcatMaxPostSize
     * above.
     */
    TOMCAT_SHUTDOWN_PORT("TomcatCheck", "Tomcat关闭Shutdown端口检查", "shutdownPort", CheckHandlerType.FIXED, "-1", "要求shutdown端口号为`-1`;具体具体调整方式请咨询王磊"),

    TOMCAT_START_UP_CMD("TomcatCheck", "Tomcat启动脚本检查", "tomcat_ulimit", CheckHandlerType.CONTAIN, "ulimit -n 65535", "要求配置：ulimit -n 65535;具体具体调整方式请咨询王磊"),

    TOMCAT_DIR_PERMISSIONS("TomcatCheck", "Tomcat目录权限检查", "tomcat.dir.permissions", CheckHandlerType.FIXED, "750", "要求权限配置：750;具体具体调整方式请咨询王磊"),

    /**
     * Nacos rules sit in the ProjectService group. The heap rule uses CONTAIN with both flags in
     * one string, in the order -Xms then -Xmx.
     */
    NACOS_XMX_XMS("ProjectService", "Nacos自身配置检查", "nacos.xmx.xms", CheckHandlerType.CONTAIN, "-Xms8192m -Xmx8192m", "检查配置文件：Nacos根目录/conf/application.properties，要求Nacos堆内存配置：-Xmx8192m -Xms8192m;具体具体调整方式请咨询王磊"),

    NACOS_SERVER_TOMCAT_MAXTHREADS("ProjectService", "Nacos自身配置检查", "server.tomcat.threads.max", CheckHandlerType.FIXED, "1500", "检查配置文件：Nacos根目录/conf/application.properties，要求属性值：server.tomcat.threads.max=1500;具体具体调整方式请咨询王磊"),

    NACOS_SERVER_TOMCAT_MAXCONNECTIONS("ProjectService", "Nacos自身配置检查", "server.tomcat.max-connections", CheckHandlerType.FIXED, "3000", "检查配置文件：Nacos根目录/conf/application.properties，要求属性值：server.tomcat.max-connections=3000;具体具体调整方式请咨询王磊"),

    NACOS_NACOS_CORE_AUTH_ENABLED("ProjectService", "Nacos自身配置检查", "nacos.core.auth.enabled", CheckHandlerType.FIXED, "true", "检查配置文件：Nacos根目录/conf/application.properties，要求属性值：nacos.core.auth.enabled=true;具体具体调整方式请咨询王磊"),

    NACOS_SERVER_TOMCAT_ACCESSLOG_ENABLED("ProjectService", "Nacos自身配置检查", "server.tomcat.accesslog.enabled", CheckHandlerType.FIXED, "false", "检查配置文件：Nacos根目录/conf/application.properties，要求属性值：server.tomcat.accesslog.enabled=false;具体具体调整方式请咨询王磊"),

    NACOS_IPPORTCHECK("ProjectService", "Nacos自身配置检查","nacos_ipportcheck", CheckHandlerType.FIXED, "true", "此服务nacos地址配置与运维平台不符;具体具体调整方式请咨询王磊"),

    NACOS_MODECHECK("ProjectService", "Nacos自身配置检查", "nacos_mode_check", CheckHandlerType.FIXED, "instance", "建议是实例模式;具体具体调整方式请咨询王磊"),

    NACOS_VERSION("ProjectService", "Nacos自身配置检查", "nacos.version", CheckHandlerType.FIXED, "2.2.0", "必须使用2.2.0版本的nacos;具体具体调整方式请咨询王磊"),

    NACOS_JAR("ProjectService", "Nacos自身配置检查", "nacos.jar", CheckHandlerType.FIXED, "true", "必须使用示例科技提供的nacos jar包;具体具体调整方式请咨询王磊"),

    NACOS_CACHE_CONFIG("ProjectService", "Nacos自身配置检查", "nacos.cache.config", CheckHandlerType.FIXED, "true", "weaver-cache.properties中配置与实际redis不符，请检查;具体具体调整方式请咨询王磊"),

    NACOS_PORT("ProjectService", "Nacos自身配置检查", "nacos.port", CheckHandlerType.FIXED, "true", "nacos/conf/application.properties中配置的端口无法访问，请检查;具体具体调整方式请咨询王磊"),

    NACOS_TELNET_PORT("ProjectService", "Nacos自身配置检查", "nacos.telnet.port", CheckHandlerType.FIXED, "true", "当前服务器无法连通nacos服务端口，请检查;具体具体调整方式请咨询王磊"),

    /**
     * This rule and the root-user rules use UN_FIXED. The value given is the setting to reject, as
     * the suggest text for this entry describes.
     */
    NACOS_ECODE_LOGGING("ProjectService", "Nacos-ecode日志输出检查", "nacos.ecode.logging", CheckHandlerType.UN_FIXED, "info", "检查配置文件：Nacos根目录/conf/application.properties，logging.level.com.weaver.ecode禁止配置为info;具体具体调整方式请咨询王磊"),

    MONGODB_VERSION("MongodbService", "mongodb自身配置检查", "mongodb_version", CheckHandlerType.FIXED, "3.6.23", "要求版本：3.6.23"),

    MONGODB_WIREDTIGERCACHESIZEGB("MongodbService", "mongodb自身配置检查", "wiredTigerCacheSizeGB", CheckHandlerType.FIXED, "4", "要求属性值：wiredTigerCacheSizeGB=4;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_AUTO_CREATE_TOPICS_ENABLE("KafkaService", "Kafka自身配置检查", "auto.create.topics.enable", CheckHandlerType.FIXED, "true", "要求属性值：auto.create.topics.enable=true;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_DELETE_TOPIC_ENABLE("KafkaService", "Kafka自身配置检查", "delete.topic.enable", CheckHandlerType.FIXED, "true", "要求属性值：delete.topic.enable=true;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_QUEUED_MAX_REQUESTS("KafkaService", "Kafka自身配置检查", "queued.max.requests", CheckHandlerType.FIXED, "500", "要求属性值：queued.max.requests=500;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_LOG_CLEANER_ENABLE("KafkaService", "Kafka自身配置检查", "log.cleaner.enable", CheckHandlerType.FIXED, "true", "要求属性值：log.cleaner.enable=true;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_LOG_CLEANUP_POLICY("KafkaService", "Kafka自身配置检查", "log.cleanup.policy", CheckHandlerType.FIXED, "delete", "要求属性值：log.cleanup.policy=delete;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_LOG_ROLL_HOURS("KafkaService", "Kafka自身配置检查", "log.roll.hours", CheckHandlerType.FIXED, "24", "要求属性值：log.roll.hours=24;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_XMX_XMS("KafkaService", "Kafka自身配置检查", "kafka.xmx.xms", CheckHandlerType.CONTAIN, "-Xmx2g -Xms2g", "要求配置值：-Xmx2g -Xms2g;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_PIDUSER("KafkaService", "Kafka自身配置检查", "kafka.pid.user", CheckHandlerType.UN_FIXED, "root", "kafka需要低权限运行,禁止使用root用户启动;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    KAFKA_ULIMIT("KafkaService", "Kafka自身配置检查", "kafka.ulimit", CheckHandlerType.FIXED, "ulimit -n 65535", "要求配置值：ulimit -n 65535;（信创环境具体调整方式请咨询李明，非信创环境具体调整方式请咨询王磊）"),

    ZOOKEEPER_VERSION("ZookeeperService", "Zookeeper自身配置检查", "zookeeper_version", CheckHandlerType.CONTAIN, "3.8.0", "要求版本：3.8.0"),

    /**
     * The item key contains a space. get compares the whole key, so a caller must supply "export
     * ZK_SERVER_HEAP" with that space.
     */
    ZOOKEEPER_EXPORT_ZK_SERVER_HEAP("ZookeeperService", "Zookeeper自身配置检查", "export ZK_SERVER_HEAP", CheckHandlerType.CONTAIN, "1G", "要求配置值：export ZK_SERVER_HEAP=1G"),

    ZOOKEEPER_ADMIN_ENABLESERVER("ZookeeperService", "Zookeeper自身配置检查", "admin.enableServer", CheckHandlerType.CONTAIN, "false", "要求配置值：admin.enableServer=false"),

    ZOOKEEPER_PIDUSER("ZookeeperService", "Zookeeper自身配置检查", "zookeeper.pid.user", CheckHandlerType.UN_FIXED, "root", "zookeeper需要低权限运行,禁止使用root用户启动"),

    ZOOKEEPER_JAVAHOME("ZookeeperService", "Zookeeper自身配置检查", "zookeeper.javahome", CheckHandlerType.CONTAIN, "jdk", "需要配置正确的jdk路径"),

    /**
     * Unlike the other SIMPLED rules above, this one has a non-empty suggest. It is also the last
     * groupNameService member in declaration order, so its key ends that group's list.
     */
    ONLINE_WS_PORT("groupNameService", "人员在线功能配置", "online.ws.port", CheckHandlerType.SIMPLED, "10200", "要求配置值：online.ws.port=10200"),

    /**
     * Several SqlServer rules expect a fixed result string rather than a setting value. The
     * collector's reported text must equal this string for the FIXED comparison to pass.
     */
    SQLSERVER_DB_BACKUP("sqlserverCheck", "SqlServer 数据库备份检查", "sqlserver_db_backup", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据库备份未符合要求;具体调整方式请咨询陈刚"),

    SQLSERVER_TRANSACTION("sqlserverCheck", "SqlServer 事务隔离级别检查", "sqlserver_transaction", CheckHandlerType.FIXED, "检查通过", "SqlServer 事务隔离级别应为 read committed snapshot;具体调整方式请咨询陈刚"),

    SQLSERVER_SORTRULE("sqlserverCheck", "SqlServer 排序规则检查", "sqlserver_sortrule", CheckHandlerType.FIXED, "Chinese_PRC_CI_AS", "SqlServer 排序规则应为 Chinese_PRC_CI_AS;具体调整方式请咨询陈刚"),

    SQLSERVER_TRANSACTIONLOGLENGTH("sqlserverCheck", "SqlServer 事务日志配置检查", "sqlserver_transactionloglength", CheckHandlerType.FIXED, "检查通过", "SqlServer 事务日志大小应小于30720MB;具体调整方式请咨询陈刚"),

    SQLSERVER_LOGFILE_EXTENSION("sqlserverCheck", "SqlServer 日志文件扩展检查", "sqlserver_logfile_extension", CheckHandlerType.FIXED, "检查通过", "SqlServer 日志文件扩展设置不应为按比例扩展;具体调整方式请咨询陈刚"),

    SQLSERVER_DATAFILE_EXTENSION("sqlserverCheck", "SqlServer 数据文件扩展检查", "sqlserver_datafile_extension", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据文件扩展设置不应为按比例扩展;具体调整方式请咨询陈刚"),

    SQLSERVER_EXPRESS("sqlserverCheck", "SqlServer EXPRESS 版本检查", "sqlserver_express", CheckHandlerType.FIXED, "检查通过", "SqlServer 数据库版本不应为 express 试用版;具体调整方式请咨询陈刚"),

    /**
     * "1,2" names two accepted settings in one comma-joined string, the same form as the locale
     * rule above.
     */
    MYSQL_INNODB_FLUSH_LOG_AT_TRX_COMMIT("mysqlCheck", "Mysql 日志持久化检查", "mysql_innodb_flush_log_at_trx_commit", CheckHandlerType.REVERSE_CONTAIN, "1,2", "Mysql 数据库innodb_flush_log_at_trx_commit配置应为1或2;具体调整方式请咨询刘洋"),

    MYSQL_SYNC_BINLOG("mysqlCheck", "Mysql 日志持久化检查", "mysql_sync_binlog", CheckHandlerType.FIXED, "1", "Mysql 数据库sync_binlogp配置推荐设置为1;具体调整方式请咨询刘洋"),

    ORACLE_AUTO_SPACE_ADVISOR("oracleCheck", "Oracle 定时任务检查", "oracle_auto_space_advisor", CheckHandlerType.UN_FIXED, "ENABLED", "Oracle 数据库auto space advisor定时任务推荐关闭;具体调整方式请咨询周伟"),

    ORACLE_SQL_TUNING_ADVISOR("oracleCheck", "Oracle 定时任务检查", "oracle_sql_tuning_advisor", CheckHandlerType.UN_FIXED, "ENABLED", "Oracle 数据库sql tuning advisor定时任务推荐关闭;具体调整方式请咨询周伟"),

    ORACLE_AUTO_OPTIMIZER_STATS_COLLECTION("oracleCheck", "Oracle 定时任务检查", "oracle_auto_optimizer_stats_collection", CheckHandlerType.FIXED, "ENABLED", "Oracle 数据库auto optimizer stats collection定时任务需要开启"),

    /**
     * The expected value is a full sentence of status text, compared as a whole by the FIXED
     * handler.
     */
    ORACLE_USER_EXPIRY_DATE("oracleCheck", "Oracle 用户超时检查", "oracle_user_expiry_date", CheckHandlerType.FIXED, "ECOLOGY用户没有设置过期时间", "Oracle 数据库请确认是否需要用户超时设置;具体调整方式请咨询周伟"),

    /**
     * The two oracle UPPER_LIMIT rules use a bare "90" with no percent sign, like diskSpace above.
     */
    ORACLE_TABLE_SPACE("oracleCheck", "Oracle 表空间占用检查", "oracle_table_space", CheckHandlerType.UPPER_LIMIT, "90", "Oracle 数据库表空间使用率超过90%，需要处理;具体调整方式请咨询周伟"),

    ORACLE_FRA("oracleCheck", "Oracle FRA空间占用检查", "oracle_fra", CheckHandlerType.UPPER_LIMIT, "90", "Oracle 数据库FRA空间使用率超过90%，需要处理;具体调整方式请咨询周伟"),

    ORACLE_SGA_TARGET("oracleCheck", "Oracle sga_target检查", "oracle_sga_target", CheckHandlerType.UN_FIXED, "0", "Oracle 数据库sga_target参数未配置，需要处理;具体调整方式请咨询周伟"),

    ORACLE_PGA_AGGREGATE_TARGET("oracleCheck", "Oracle pga_aggregate_target检查", "oracle_pga_aggregate_target", CheckHandlerType.UN_FIXED, "0", "Oracle 数据库pga_aggregate_target参数未配置，需要处理;具体调整方式请咨询周伟"),

    ORACLE_PROCESSES("oracleCheck", "Oracle processes检查", "oracle_processes", CheckHandlerType.LOWER_LIMIT, "5000", "Oracle 数据库processes参数配置推荐大于5000;具体调整方式请咨询周伟"),

    /**
     * ORACLE_OPEN_CURSORS and the next rule share the item key oracle_open_cursors. get scans in
     * declaration order, so get("oracle_open_cursors") always returns this constant. The next rule
     * is still reachable through getItemsByGroupName, which lists the key twice.
     */
    ORACLE_OPEN_CURSORS("oracleCheck", "Oracle open_cursors检查", "oracle_open_cursors", CheckHandlerType.LOWER_LIMIT, "1000", "Oracle 数据库open_cursors参数配置推荐大于1000;具体调整方式请咨询周伟"),

    ORACLE_SESSION_CACHED_CURSORS("oracleCheck", "Oracle session_cached_cursors检查", "oracle_open_cursors", CheckHandlerType.LOWER_LIMIT, "300", "Oracle 数据库session_cached_cursors参数配置推荐大于300;具体调整方式请咨询周伟"),

    /**
     * This is the final constant. The lone semicolon after it closes the constant list. A new rule
     * goes after this one, with a comma added to its end.
     */
    ORACLE_AUTO_STARTUP("oracleCheck", "Oracle 自动重启检查", "oracle_auto_startup", CheckHandlerType.FIXED, "true", "Oracle 数据库需要配置服务器重启之后自动重启数据库机制;具体调整方式请咨询周伟")


    ;

    /**
     * The lookup key that get matches case-insensitively. It need not be unique, as the two
     * oracle_open_cursors rules show.
     */
    private String item;
    /**
     * Selects the handler that check delegates to. Every constant above supplies one.
     */
    private CheckHandlerType type;
    /**
     * The expected value or threshold, kept as raw text. check passes it as the second argument to
     * the handler.
     */
    private String value;
    /**
     * Remediation text shown for a failed rule. It is empty for the three connection-pool SIMPLED
     * rules.
     */
    private String suggest;

    /**
     * The only field getItemsByGroupName filters on. It is compared case-insensitively.
     */
    private String groupName;

    /**
     * A display label. No method in this enum reads it except its getter.
     */
    private String project;

    /**
     * The parameter order differs from the field order. Each constant's arguments must follow this
     * signature, not the field layout.
     */
    ConfigRules(String groupName, String project, String item, CheckHandlerType type, String value, String suggest) {
        this.item = item;
        this.type = type;
        this.value = value;
        this.suggest = suggest;
        this.groupName = groupName;
        this.project = project;
    }

    public String getItem() {
        return item;
    }

    public CheckHandlerType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getSuggest() {
        return suggest;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getProject() {
        return project;
    }

    /**
     * Scans every constant in declaration order and returns the first whose item equals the
     * argument ignoring case. For example, get("LOGGING.LEVEL") returns WEAVER_LOGGING_LEVEL. A
     * null or unknown key matches nothing, since equalsIgnoreCase(null) is false. Each call is a
     * linear scan over values(), which allocates a fresh array.
     */
    public static ConfigRules get(String item) {
        for (ConfigRules it : ConfigRules.values()) {
            if (it.getItem().equalsIgnoreCase(item)) {
                return it;
            }
        }
        // Callers receive null rather than an exception when no rule has the key, so they must
        // check before calling check on the result.
        return null;
    }

    /**
     * Builds a new list of the item keys in a group, in declaration order. Duplicates are kept, so
     * oracleCheck lists oracle_open_cursors twice. A null or unknown group yields an empty list,
     * never null.
     */
    public static List<String> getItemsByGroupName(String groupName) {
        List<String> items = new ArrayList<>();
        for (ConfigRules it : ConfigRules.values()) {
            // The group match ignores case, so "nginxservice" selects the same rules as
            // "NginxService".
            if (it.getGroupName().equalsIgnoreCase(groupName)) {
                // wildcard rules are matched by their value instead of the item key
                if (it.getItem().equals("**")) {
                    items.add(it.getValue());
                }else {
                    items.add(it.getItem());
                }
            }
        }
        // The list is a fresh ArrayList on each call, so a caller may modify it without affecting
        // later calls.
        return items;
    }

    /**
     * Delegates the comparison of the observed value against this rule's expected value to the
     * handler its type supplies. It returns whatever that handler decides. For example,
     * WEAVER_LOGGING_LEVEL.check(observed) passes observed and "error".
     */
    public boolean check(String value) {
        return type.getHandler().check(value, this.getValue());
    }
}
