package weaver.monitor.i18n.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 中文标签缓存（i18n_label_cnkey：中文 -> 各语言标签）。国际化脚本更新标签后清空，下次使用时重新读取。
 */
public class LabelComInfo4CN {

    private static final Map<String, Map<Integer, String>> LABEL_CACHE = new ConcurrentHashMap<>();

    public void removeLabelCache() {
        LABEL_CACHE.clear();
    }
}
