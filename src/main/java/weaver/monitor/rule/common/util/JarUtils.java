package weaver.monitor.rule.common.util;

/**
 * 定位运维平台自身的 jar：JarUtils.class.getResource("") 指向运行的 jar 中本类所在的目录，
 * 其类加载器读取 jar 中的资源（如国际化脚本 initDB/&lt;库类型&gt;/*.sql）
 */
public class JarUtils {

    private JarUtils() {
    }
}
