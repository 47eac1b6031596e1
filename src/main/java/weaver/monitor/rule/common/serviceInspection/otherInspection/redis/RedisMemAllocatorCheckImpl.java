package weaver.monitor.rule.common.serviceInspection.otherInspection.redis;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.Jedis;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.config.RedisConfigImpl;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * 各 Redis 服务的内存分配器（INFO memory 的 mem_allocator，如 jemalloc-5.1.0），项 redis-mem_allocator；
 * 密码取 redis.conf 的 requirepass，连不上时为 NULL。
 */
public class RedisMemAllocatorCheckImpl implements Config {

    private static final Logger logger = Logger.getLogger(RedisMemAllocatorCheckImpl.class);

    @Override
    public String groupName() {
        return "检查Redis[mem_allocator]配置";
    }

    @Override
    public List<StaticConfig> config() {
        List<StaticConfig> resultList = new ArrayList<>();
        for (ServerInfo serverInfo : InspectionServers.around("redis")) {
            String ip = InspectionServers.ip(serverInfo);
            String allocator = "NULL";
            try (Jedis jedis = new Jedis(ip, Integer.parseInt(serverInfo.getServerport()), 5000)) {
                String password = requirePass(InspectionServers.read(serverInfo, RedisConfigImpl.confPath(serverInfo)));
                if (StringUtils.isNotEmpty(password)) {
                    jedis.auth(password);
                }
                for (String line : jedis.info("memory").split("\n")) {
                    if (line.startsWith("mem_allocator:")) {
                        allocator = line.substring("mem_allocator:".length()).trim();
                    }
                }
            } catch (Exception e) {
                logger.error("读取Redis内存分配器失败:{}:{}", ip, serverInfo.getServerport(), e);
            }
            resultList.add(new StaticConfig(ip, serverInfo.getServerName(), "INFO memory", "redis-mem_allocator", allocator));
        }
        return resultList;
    }

    private static String requirePass(String conf) {
        if (conf == null) {
            return null;
        }
        for (String line : conf.split("\n")) {
            String[] kv = line.trim().split("\\s+", 2);
            if (kv.length == 2 && "requirepass".equals(kv[0])) {
                return StringUtils.strip(kv[1], "\"'");
            }
        }
        return null;
    }
}
