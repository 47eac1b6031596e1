package weaver.monitor.rule.common.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * 平台内存缓存。
 */
public class CacheManager {

    /**
     * 公共检测最近一次的结果：error、warning 各为一组提示（List&lt;String&gt;）
     */
    public static final Cache<String, Object> commonDetCache = CacheBuilder.newBuilder().build();
}
