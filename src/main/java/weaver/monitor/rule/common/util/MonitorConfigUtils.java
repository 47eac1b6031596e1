package weaver.monitor.rule.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import weaver.monitor.log.Logger;

/**
 * 启动脚本（catalina.sh）中配置行（如 JAVA_OPTS="..."）的读取和修改
 */
public class MonitorConfigUtils {
    private static final Logger logger = Logger.getLogger(MonitorConfigUtils.class);

    private MonitorConfigUtils() {
    }

    /**
     * 文件中匹配正则 regex 的各行；文件不存在时为空
     */
    public static List<String> getMonitorConfigValue(String regex, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream().filter(line -> line.matches(regex)).collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("读取{}失败", filePath, e);
            return new ArrayList<>();
        }
    }

    /**
     * 把等于 oldValue 的行改为 newValue（newValue 为空串时删去该行）；没有这样的行且 newValue 不为空时，
     * 在第一行（#!）之后加入 newValue
     */
    public static Boolean updateMonitorConfigValue(String oldValue, String newValue, String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            int index = lines.indexOf(oldValue);
            if (index >= 0) {
                if (newValue.isEmpty()) {
                    lines.remove(index);
                } else {
                    lines.set(index, newValue);
                }
            } else if (!newValue.isEmpty()) {
                lines.add(!lines.isEmpty() && lines.get(0).startsWith("#!") ? 1 : 0, newValue);
            } else {
                return false;
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            logger.error("修改{}失败", filePath, e);
            return false;
        }
    }
}
