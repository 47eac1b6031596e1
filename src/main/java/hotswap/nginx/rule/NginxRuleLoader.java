/*
 * Turns a JSON rule resource into an NginxRuleSet. The path loses its leading slash, then the text
 * is looked up through this class's loader, the thread context loader, and finally as a file under
 * the directory this class was loaded from. The text is read as UTF-8, parsed with fastjson,
 * normalized and then validated. A missing resource raises an IllegalArgumentException whose
 * message NginxRuleHookSupport matches on, so that text must not change.
 */
package hotswap.nginx.rule;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import hotswap.nginx.model.NginxRuleSet;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 规则资源加载器。
 *
 * 负责把 JSON 规则从 classpath 或本地运行目录加载成 {@link NginxRuleSet}。
 */
public final class NginxRuleLoader {

    private NginxRuleLoader() {
    }

    /**
     * 按资源路径加载并校验规则。
     *
     * 允许传入：
     * <ul>
     *     <li>带前导 {@code /} 的 classpath 绝对风格路径</li>
     *     <li>不带前导 {@code /} 的相对资源路径</li>
     * </ul>
     */
    public static NginxRuleSet loadFromResource(String resourcePath) {
        String normalizedPath = normalizeResourcePath(resourcePath);
        InputStream inputStream = openResourceStream(normalizedPath);
        if (inputStream == null) {
            throw new IllegalArgumentException("未找到规则资源：" + normalizedPath);
        }
        String json;
        // Try-with-resources closes the stream even when reading fails. Read errors become
        // RuntimeException, while a missing resource or bad JSON gives IllegalArgumentException.
        try (InputStream in = inputStream) {
            json = IoUtil.read(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("读取规则资源失败：" + normalizedPath, e);
        }

        NginxRuleSet ruleSet;
        try {
            ruleSet = JSONObject.parseObject(json, NginxRuleSet.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("规则 JSON 解析失败：" + normalizedPath, e);
        }
        // Normalization runs first, so the rule set handed to the validator already has legacy
        // fields such as requiredLocation and sourceLocationPath merged into their list forms.
        NginxRuleNormalizer.normalize(ruleSet);
        NginxRuleValidator.validate(ruleSet, normalizedPath);
        return ruleSet;
    }

    /**
     * 兼容“精确 classloader 资源路径不带前导 /”这一规则。
     */
    private static String normalizeResourcePath(String resourcePath) {
        if (StrUtil.isBlank(resourcePath)) {
            throw new IllegalArgumentException("resourcePath 不能为空");
        }
        // ClassLoader.getResourceAsStream expects names without a leading slash, so
        // "/rules/a.json" becomes "rules/a.json"; only one slash is removed.
        return resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
    }

    private static InputStream openResourceStream(String resourcePath) {
        ClassLoader ruleLoader = NginxRuleLoader.class.getClassLoader();
        InputStream inputStream = ruleLoader == null ? null : ruleLoader.getResourceAsStream(resourcePath);
        if (inputStream != null) {
            return inputStream;
        }
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        inputStream = contextLoader == null ? null : contextLoader.getResourceAsStream(resourcePath);
        if (inputStream != null) {
            return inputStream;
        }
        try {
            // Last resort for runs from a class directory: the resource is opened as a plain file
            // beneath it. A jar location, a missing file or any exception yields null.
            URL location = NginxRuleLoader.class.getProtectionDomain().getCodeSource().getLocation();
            if (location == null) {
                return null;
            }
            File baseDir = new File(location.toURI());
            if (!baseDir.isDirectory()) {
                return null;
            }
            File resourceFile = new File(baseDir, resourcePath);
            if (!resourceFile.isFile()) {
                return null;
            }
            return FileUtil.getInputStream(resourceFile);
        } catch (Exception ignored) {
            return null;
        }
    }
}
