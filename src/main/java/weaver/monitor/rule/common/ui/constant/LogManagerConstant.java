package weaver.monitor.rule.common.ui.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The log folders registered for cleaning at start. The key is a server type (E10_MICRO), a
 * server name, or "monitor" for the platform's own nodes; the value maps a log folder under the
 * server's directory to the logs in it ("性能" is the performance log under applog). For
 * "monitor" the keys are the logs themselves, in the node's log folder.
 */
public class LogManagerConstant {

    private static final Map<String, Map<String, List<String>>> CONSTANT_MAP = new LinkedHashMap<>();

    static {
        CONSTANT_MAP.put("E10_MICRO", folder("logs", "catalina", "性能"));
        CONSTANT_MAP.put("weaver-im", folder("log", "catalina"));
        CONSTANT_MAP.put("elasticsearch", folder("logs", "elasticsearch"));
        CONSTANT_MAP.put("kafka", folder("logs", "kafka"));
        CONSTANT_MAP.put("monitor", Collections.singletonMap("catalina", Collections.emptyList()));
    }

    private static Map<String, List<String>> folder(String dir, String... logs) {
        return Collections.singletonMap(dir, Arrays.asList(logs));
    }

    public static Map<String, Map<String, List<String>>> getConstantMap() {
        return CONSTANT_MAP;
    }
}
