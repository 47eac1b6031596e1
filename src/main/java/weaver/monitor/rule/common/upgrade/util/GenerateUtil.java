package weaver.monitor.rule.common.upgrade.util;

import java.util.UUID;

/**
 * 生成主键id
 */
public class GenerateUtil {

    /**
     * 32 位小写十六进制，不带 "-"
     */
    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
