package weaver.monitor.rule.common.commondetect.util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import weaver.monitor.log.Logger;
import weaver.monitor.util.PropUtil;

/**
 * 检测与配置处理共用的小工具：读设置文件、规整路径、去重、关闭检测用的数据库连接。
 */
public class SharedUtility {

    private static final Logger logger = Logger.getLogger(SharedUtility.class);

    /**
     * 读属性文件（UTF-8）中 key 的值；文件或 key 不存在时为 null
     */
    public static String getSetting(String path, String key) {
        return PropUtil.getProperties(path, key);
    }

    /**
     * 文件不存在且 create 为 true 时创建它（连同上级目录）
     */
    public static void validateFile(File file, boolean create) {
        if (file.exists() || !create) {
            return;
        }
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            logger.error("创建文件失败:{}", file, e);
        }
    }

    /**
     * 转成 Linux 路径：反斜杠换成 /，连续的 / 合并，去掉末尾的 /（根目录 / 除外）；如 C:\a\\b\ 得到 C:/a/b
     */
    public static String formatLinuxPath(String path) {
        if (path == null) {
            return null;
        }
        String result = path.replace("\\", "/").replaceAll("/{2,}", "/");
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * 去掉重复项，保持先后顺序
     */
    public static List<String> removeDuplicate(List<String> list) {
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    /**
     * 关闭每一项中 connection 对应的数据库连接
     */
    public static void closeConnections(List<Map<String, Object>> connections) {
        for (Map<String, Object> map : connections) {
            Object connection = map.get("connection");
            if (connection instanceof Connection) {
                try {
                    ((Connection) connection).close();
                } catch (Exception e) {
                    logger.error("关闭数据库连接失败:{}", map.get("address"), e);
                }
            }
        }
    }
}
