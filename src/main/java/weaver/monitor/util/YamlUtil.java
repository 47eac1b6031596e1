package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import cn.hutool.core.bean.BeanPath;
import cn.hutool.core.lang.Dict;

/**
 * 读写 YAML 文件（UTF-8）。键路径用点分隔，如 spring.datasource.url，列表下标写作 a.b[0]；
 * 文件里本身带点的顶层键优先按原样匹配。
 */
public class YamlUtil {

    public static Dict loadByPath(String path) {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Dict dict = cn.hutool.setting.yaml.YamlUtil.load(reader);
            return dict == null ? new Dict() : dict;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件的原始内容：Map、List 或标量
     */
    public static Object getObject(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return new Yaml().load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 键路径上的值，转为字符串；不存在时为 null
     */
    public static String getProperty(String filePath, String key) {
        Dict dict = loadByPath(filePath);
        Object value = dict.containsKey(key) ? dict.get(key) : dict.getByPath(key);
        return value == null ? null : String.valueOf(value);
    }

    public static void setProperty(String filePath, String key, String value) throws IOException {
        Dict dict = loadByPath(filePath);
        if (dict.containsKey(key)) {
            dict.put(key, value);
        } else {
            BeanPath.create(key).set(dict, value);
        }
        dumpYaml(filePath, dict);
    }

    public static void dumpYaml(String path, Map<String, Object> content) throws IOException {
        Path file = Paths.get(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            cn.hutool.setting.yaml.YamlUtil.dump(content, writer);
        }
    }
}
