package weaver.monitor.rule.common.ui.util;

import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

/**
 * Reads Dameng (DM) JDBC URLs such as jdbc:dm://10.0.0.5:5236/ECOLOGY?schema=x.
 */
public class DamengUrlExtractor {

    private static final String DM_PREFIX = "jdbc:dm://";

    /**
     * Whether Druid takes the URL for a DM database; false for null.
     */
    public static boolean isDamengUrl(String url) {
        return url != null && JdbcUtils.getDbTypeRaw(url.trim(), null) == DbType.dm;
    }

    /**
     * The host of a DM URL (the part between jdbc:dm:// and the port, path or parameters), or
     * null when the URL is not a DM URL.
     */
    public static String extractHostWithDruid(String url) {
        if (!isDamengUrl(url)) {
            return null;
        }
        String rest = url.trim().substring(DM_PREFIX.length());
        int end = rest.length();
        for (char c : new char[]{':', '/', '?'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return rest.substring(0, end);
    }
}
