package weaver.monitor.rule.common.warn;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * 临时停用的告警：停机、升级等有意的操作期间，按告警名和对象（ip、服务名）停用对应告警。
 * 停用在 enable 时结束，最长保持 DISABLE_MINUTES 分钟，以免操作中断后告警一直停用。
 */
public class WarnDisableCache {

    private static final long DISABLE_MINUTES = 30;

    private static final Cache<String, Boolean> DISABLED = CacheBuilder.newBuilder()
            .expireAfterWrite(DISABLE_MINUTES, TimeUnit.MINUTES).build();

    public static class Config {
        private final String key;

        private Config(String warnName, String target) {
            this.key = warnName + ":" + target;
        }

        public static Config config(String warnName, String target) {
            return new Config(warnName, target);
        }

        public void disable() {
            DISABLED.put(key, Boolean.TRUE);
        }

        public void enable() {
            DISABLED.invalidate(key);
        }
    }
}
