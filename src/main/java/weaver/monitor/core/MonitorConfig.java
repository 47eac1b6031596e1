package weaver.monitor.core;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import weaver.monitor.common.RuntimeUtil;

/**
 * 运维平台配置，读 conf/monitor.properties。
 */
public class MonitorConfig {
    public static final String CONFIG_FILE = "monitor.properties";

    public static String getProperty(String key) {
        File file = new File(RuntimeUtil.getMonitorConf(), CONFIG_FILE);
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (Exception e) {
                throw new IllegalStateException("读取配置文件失败:" + file, e);
            }
        }
        return properties.getProperty(key);
    }
}
