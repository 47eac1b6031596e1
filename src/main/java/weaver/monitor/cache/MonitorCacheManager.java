package weaver.monitor.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 运维平台进程内的键值缓存（如 es 鉴权信息、代理状态），重启后清空
 */
public class MonitorCacheManager {

    private final Map<String, CacheManagerEntity> caches = new ConcurrentHashMap<>();

    private MonitorCacheManager() {
    }

    private static class MonitorCacheManagerHolder {
        private static final MonitorCacheManager INSTANCE = new MonitorCacheManager();
    }

    public static MonitorCacheManager getInstance() {
        return MonitorCacheManagerHolder.INSTANCE;
    }

    public CacheManagerEntity getCacheByKey(String key) {
        return caches.get(key);
    }

    /**
     * 缓存的数据，没有该项时为 null
     */
    public Object getCacheDataByKey(String key) {
        CacheManagerEntity entity = caches.get(key);
        return entity == null ? null : entity.getDatas();
    }

    public void putCache(String key, CacheManagerEntity entity) {
        caches.put(key, entity);
    }
}
