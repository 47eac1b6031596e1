package weaver.monitor.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import weaver.monitor.log.Logger;

/**
 * 读写 properties 配置文件（UTF-8）。写入只改动涉及的键所在的行，注释、顺序和其余行原样保留；
 * 文件不存在时先创建。
 */
public class PropUtil {
    private static final Logger logger = Logger.getLogger(PropUtil.class);
    private static final Object WRITE_LOCK = new Object();

    /**
     * 读取整个文件，文件不存在或读取失败时返回空的 Properties
     */
    public static Properties getProperties(File file) {
        return load(file, new Properties());
    }

    /**
     * 按文件中的顺序读取整个文件
     */
    public static Properties getOrderedProperties(File file) {
        return load(file, new OrderedProperties());
    }

    /**
     * 读取单个键，文件或键不存在时返回 null
     */
    public static String getProperties(String path, String key) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        return getProperties(file).getProperty(key);
    }

    /**
     * 键整体匹配正则的全部配置，按文件顺序
     */
    public static Map<String, Object> getPropertiesByRegex(String path, String regex) {
        Map<String, Object> result = new LinkedHashMap<>();
        getOrderedProperties(new File(path)).forEach((k, v) -> {
            if (((String) k).matches(regex)) {
                result.put((String) k, v);
            }
        });
        return result;
    }

    /**
     * 值等于 value 的第一个键，没有时返回 null
     */
    public static String getKeyByValue(String path, String value) {
        Map<String, Object> keys = getKeysByValue(path, value);
        return keys.isEmpty() ? null : keys.keySet().iterator().next();
    }

    /**
     * 值等于 value 的全部键
     */
    public static Map<String, Object> getKeysByValue(String path, String value) {
        Map<String, Object> result = new LinkedHashMap<>();
        getOrderedProperties(new File(path)).forEach((k, v) -> {
            if (v.equals(value)) {
                result.put((String) k, v);
            }
        });
        return result;
    }

    public static void writeProperties(String path, String key, String value) {
        putSafeProperties(path, key, value);
    }

    /**
     * 把 props 的全部键写入文件
     */
    public static void writeProperties(String path, Properties props) {
        Map<String, Object> map = new LinkedHashMap<>();
        props.forEach((k, v) -> map.put(String.valueOf(k), v));
        putSafeObjectProperties(path, map);
    }

    public static boolean putSafeProperties(String path, String key, String value) {
        return update(path, Collections.singletonMap(key, value), Collections.emptySet());
    }

    public static boolean putSafeProperties(String path, Map<String, String> props) {
        return update(path, props, Collections.emptySet());
    }

    /**
     * 值按 String.valueOf 写入
     */
    public static boolean putSafeObjectProperties(String path, Map<?, ?> props) {
        Map<String, String> values = new LinkedHashMap<>();
        props.forEach((k, v) -> values.put(String.valueOf(k), String.valueOf(v)));
        return update(path, values, Collections.emptySet());
    }

    /**
     * 删除一个键；文件不存在或写入失败时返回 false
     */
    public static boolean remove(String path, String key) {
        if (!new File(path).isFile()) {
            return false;
        }
        return update(path, Collections.emptyMap(), Collections.singleton(key));
    }

    public static void copy(String source, String target) {
        copyFile(source, target);
    }

    /**
     * 覆盖复制文件，目标目录不存在时创建
     */
    public static void copyFile(String source, String target) {
        try {
            FileUtils.copyFile(new File(source), new File(target));
        } catch (IOException e) {
            logger.error("复制文件失败:{} -> {}", source, target, e);
        }
    }

    private static Properties load(File file, Properties props) {
        if (file == null || !file.isFile()) {
            return props;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            logger.error("读取配置文件失败:{}", file.getAbsolutePath(), e);
        }
        return props;
    }

    /**
     * 逐个逻辑行改写：已有的键就地替换或删除，新键追加到末尾
     */
    private static boolean update(String path, Map<String, String> values, Set<String> removes) {
        synchronized (WRITE_LOCK) {
            File file = new File(path);
            try {
                List<String> lines = file.isFile() ? FileUtils.readLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
                List<String> out = new ArrayList<>();
                Set<String> written = new HashSet<>();
                for (int i = 0; i < lines.size(); i++) {
                    String first = lines.get(i).trim();
                    if (first.isEmpty() || first.startsWith("#") || first.startsWith("!")) {
                        out.add(lines.get(i));
                        continue;
                    }
                    // 以奇数个反斜杠结尾的行接续到下一行
                    int end = i;
                    while (end < lines.size() - 1 && continues(lines.get(end))) {
                        end++;
                    }
                    List<String> logical = lines.subList(i, end + 1);
                    String key = keyOf(String.join("\n", logical));
                    i = end;
                    if (key != null && removes.contains(key)) {
                        continue;
                    }
                    if (key != null && values.containsKey(key)) {
                        if (written.add(key)) {
                            out.add(line(key, values.get(key)));
                        }
                        continue;
                    }
                    out.addAll(logical);
                }
                values.forEach((k, v) -> {
                    if (!written.contains(k)) {
                        out.add(line(k, v));
                    }
                });
                FileUtils.writeLines(file, StandardCharsets.UTF_8.name(), out, "\n");
                return true;
            } catch (IOException e) {
                logger.error("写入配置文件失败:{}", path, e);
                return false;
            }
        }
    }

    private static boolean continues(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            count++;
        }
        return count % 2 == 1;
    }

    private static String keyOf(String logicalLine) throws IOException {
        Properties single = new Properties();
        single.load(new StringReader(logicalLine));
        Set<String> names = single.stringPropertyNames();
        return names.isEmpty() ? null : names.iterator().next();
    }

    private static String line(String key, String value) {
        return escape(key, true) + "=" + escape(value == null ? "" : value, false);
    }

    private static String escape(String text, boolean isKey) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                case ' ':
                    sb.append(isKey || i == 0 ? "\\ " : " ");
                    break;
                case '=':
                case ':':
                    sb.append(isKey ? "\\" + c : String.valueOf(c));
                    break;
                case '#':
                case '!':
                    sb.append(isKey && i == 0 ? "\\" + c : String.valueOf(c));
                    break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 按读入顺序给出键的 Properties
     */
    private static class OrderedProperties extends Properties {
        private final Set<Object> order = new LinkedHashSet<>();

        @Override
        public synchronized Object put(Object key, Object value) {
            order.add(key);
            return super.put(key, value);
        }

        @Override
        public Set<Object> keySet() {
            return Collections.unmodifiableSet(order);
        }

        @Override
        public synchronized void forEach(java.util.function.BiConsumer<? super Object, ? super Object> action) {
            order.forEach(k -> action.accept(k, super.get(k)));
        }
    }
}
