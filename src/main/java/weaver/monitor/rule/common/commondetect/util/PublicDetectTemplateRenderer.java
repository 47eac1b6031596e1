/*
 * Builds an HTML report of failed detection items from a multi-block HTML template. The template
 * comes from an override file under the configuration directory when one exists, and from the
 * classpath otherwise. render reads the template, escapes the caller's values, and fills ${name}
 * placeholders block by block: each item becomes an item block, items are grouped by database into
 * single- or multi-database blocks, and the result goes into the main block. If any step throws,
 * render returns a short plain-text summary instead.
 */
package weaver.monitor.rule.common.commondetect.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.CollectionUtils;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.util.LoggerUtil;
import weaver.monitor.util.Util;

/**
 * 公共检测失败结果模板渲染器。
 * <p>
 * 优先读取配置目录下的外部 HTML 模板，读取失败时改用内置模板。
 */
final class PublicDetectTemplateRenderer {
    /**
     * Matches ${name}, where the name is made of letters, digits, underscore, dot or hyphen; group
     * 1 holds the name.
     */
    private static final Pattern TEMPLATE_PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([A-Za-z0-9_.-]+)}");
    private static final String PUBLIC_DETECT_TEMPLATE_RESOURCE = "templates/common-detect/public-detect-failed.html";
    private static final String PUBLIC_DETECT_TEMPLATE_OVERRIDE = ConfigPath.CONFIG_PATH + "commonDetect" + File.separator + "templates" + File.separator + "public-detect-failed.html";
    /**
     * Each block sits between the markers <!-- common-detect-template:NAME --> and <!--
     * /common-detect-template:NAME -->.
     */
    private static final String PUBLIC_DETECT_TEMPLATE_MARK_PREFIX = "common-detect-template:";
    /**
     * Every one of these blocks must be present, or parsing throws and the template is rejected.
     */
    private static final String[] PUBLIC_DETECT_TEMPLATE_BLOCKS = {
            "main", "empty", "singleDatabase", "multiDatabase", "item"
    };

    private PublicDetectTemplateRenderer() {
        // Throwing here also stops instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    static String render(String message, String dbType, String contact, List<JSONObject> items) {
        // Any exception is caught here, including a missing classpath template or a missing block
        // marker, so callers always get a string back.
        try {
            return renderByTemplate(message, dbType, contact, items);
        } catch (Exception e) {
            LoggerUtil.writeErrorLog(e, "公共检测失败结果模板渲染异常，使用兜底内容");
            return buildFallbackMessage(message, dbType, contact, items);
        }
    }

    private static String renderByTemplate(String message, String dbType, String contact, List<JSONObject> items) throws IOException {
        Map<String, String> templates = loadTemplates();
        String rawMessage = Util.null2String(message);
        // A blank message is replaced by the default text, while title centering below still looks
        // at the raw message.
        String safeMessage = Util.isBlank(rawMessage) ? "数据库校验不通过" : escapeHtml(rawMessage);
        String safeDbType = escapeHtml(Util.isBlank(dbType) ? "未知" : dbType);
        String safeContact = escapeHtml(Util.null2String(contact, "系统管理员"));

        Map<String, String> values = new HashMap<>();
        values.put("titleAlignStyle", shouldCenterTitle(rawMessage) ? "justify-content:center;text-align:center;" : "");
        values.put("message", safeMessage);
        values.put("dbType", safeDbType);
        values.put("contact", safeContact);
        // Counts every list element, including null entries that grouping later skips.
        values.put("failedCount", String.valueOf(items == null ? 0 : items.size()));
        values.put("content", buildContent(templates, items));
        return renderTemplate(templates.get("main"), values);
    }

    private static String buildContent(Map<String, String> templates, List<JSONObject> items) {
        // Spring's CollectionUtils.isEmpty is true for both null and empty lists.
        if (CollectionUtils.isEmpty(items)) {
            return templates.get("empty");
        }

        Map<String, List<JSONObject>> grouped = groupByDatabase(items);
        // Groups keep first-appearance order. For items in databases A, B, A there are two groups:
        // A with 2 items, then B with 1. Multi-database blocks are used, and only A gets the "open
        // " attribute.
        boolean multiDatabase = grouped.size() > 1;
        StringBuilder content = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, List<JSONObject>> entry : grouped.entrySet()) {
            List<JSONObject> dbItems = entry.getValue();
            Map<String, String> values = new HashMap<>();
            values.put("database", escapeHtml(entry.getKey()));
            values.put("itemCount", String.valueOf(dbItems == null ? 0 : dbItems.size()));
            values.put("openAttr", multiDatabase && index == 0 ? "open " : "");
            values.put("items", buildItemHtml(templates.get("item"), dbItems));
            content.append(renderTemplate(templates.get(multiDatabase ? "multiDatabase" : "singleDatabase"), values));
            index++;
        }
        // A list holding only null items produces no groups, so the result is an empty string
        // rather than the empty block.
        return content.toString();
    }

    private static String buildItemHtml(String template, List<JSONObject> items) {
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        StringBuilder itemHtml = new StringBuilder();
        for (JSONObject item : items) {
            if (item == null) {
                continue;
            }
            String sketch = escapeHtml(item.getString("sketch"));
            String detail = escapeHtml(item.getString("detail"));
            Map<String, String> values = new HashMap<>();
            values.put("sketch", sketch);
            // The sketch is escaped before the blank check, so a whitespace-only sketch is hidden.
            values.put("sketchDisplayStyle", Util.isBlank(sketch) ? "display:none;" : "");
            values.put("detail", Util.isBlank(detail) ? "未提供具体信息" : detail);
            itemHtml.append(renderTemplate(template, values));
        }
        return itemHtml.toString();
    }

    private static Map<String, String> loadTemplates() throws IOException {
        File overrideTemplate = new File(PUBLIC_DETECT_TEMPLATE_OVERRIDE);
        // The override is used only when it is a regular file. Read errors and missing markers are
        // logged, and the built-in template is used instead.
        if (overrideTemplate.isFile()) {
            try {
                return parseTemplateBlocks(readTemplate(overrideTemplate));
            } catch (Exception e) {
                LoggerUtil.writeErrorLog(e, "公共检测外部模板读取失败，改用内置模板：{}", overrideTemplate.getPath());
            }
        }
        // Failures in the built-in template are not caught here. They reach render, which then
        // returns the fallback text.
        return parseTemplateBlocks(readClasspathTemplate(PUBLIC_DETECT_TEMPLATE_RESOURCE));
    }

    private static String readTemplate(File templateFile) throws IOException {
        try (InputStream inputStream = Files.newInputStream(templateFile.toPath())) {
            return readTemplate(inputStream);
        }
    }

    private static String readClasspathTemplate(String resourcePath) throws IOException {
        // Tries the thread's context class loader first, then this class's own loader, since
        // either may be null or may lack the resource.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        InputStream inputStream = contextClassLoader == null ? null : contextClassLoader.getResourceAsStream(resourcePath);
        if (inputStream == null) {
            ClassLoader classLoader = PublicDetectTemplateRenderer.class.getClassLoader();
            inputStream = classLoader == null ? null : classLoader.getResourceAsStream(resourcePath);
        }
        if (inputStream == null) {
            throw new IOException("公共检测内置模板不存在：" + resourcePath);
        }
        // Binding the stream in try-with-resources closes it even if reading fails.
        try (InputStream autoCloseInputStream = inputStream) {
            return readTemplate(autoCloseInputStream);
        }
    }

    private static String readTemplate(InputStream inputStream) throws IOException {
        StringBuilder template = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            // readLine strips line endings, so CRLF and LF input both come back as LF with a
            // trailing newline. Trim in extractTemplateBlock later removes edge whitespace.
            while ((line = reader.readLine()) != null) {
                template.append(line).append('\n');
            }
        }
        return template.toString();
    }

    private static Map<String, String> parseTemplateBlocks(String templateText) {
        Map<String, String> templates = new HashMap<>();
        // The whole template text is searched again for each block name, so block order in the
        // file does not matter.
        for (String blockName : PUBLIC_DETECT_TEMPLATE_BLOCKS) {
            templates.put(blockName, extractTemplateBlock(templateText, blockName));
        }
        return templates;
    }

    private static String extractTemplateBlock(String templateText, String blockName) {
        String startMarker = "<!-- " + PUBLIC_DETECT_TEMPLATE_MARK_PREFIX + blockName + " -->";
        String endMarker = "<!-- /" + PUBLIC_DETECT_TEMPLATE_MARK_PREFIX + blockName + " -->";
        int startIndex = Util.null2String(templateText).indexOf(startMarker);
        if (startIndex < 0) {
            throw new IllegalArgumentException("公共检测模板缺少开始标记：" + startMarker);
        }
        int contentStartIndex = startIndex + startMarker.length();
        // The end marker is searched only after the start marker, so the first pair that follows
        // the start counts.
        int endIndex = templateText.indexOf(endMarker, contentStartIndex);
        if (endIndex < 0) {
            throw new IllegalArgumentException("公共检测模板缺少结束标记：" + endMarker);
        }
        // Markers are excluded, and surrounding whitespace is trimmed from the block body.
        return templateText.substring(contentStartIndex, endIndex).trim();
    }

    private static String renderTemplate(String template, Map<String, String> values) {
        Matcher matcher = TEMPLATE_PLACEHOLDER_PATTERN.matcher(Util.null2String(template));
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Values are inserted as given, so callers must escape them first. An unknown name
            // keeps its ${name} text unchanged.
            String value = values.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal. Inserted text is not scanned
            // again, so placeholders inside values stay as plain text.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group(0) : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String buildFallbackMessage(String message, String dbType, String contact, List<JSONObject> items) {
        String rawMessage = Util.null2String(message);
        String safeMessage = Util.isBlank(rawMessage) ? "数据库校验不通过" : escapeHtml(rawMessage);
        String safeDbType = escapeHtml(Util.isBlank(dbType) ? "未知" : dbType);
        String safeContact = escapeHtml(Util.null2String(contact, "系统管理员"));
        int failedCount = items == null ? 0 : items.size();
        // Uses the same defaults and escaping as the template path, so the fallback shows the same
        // facts as plain text with a line break.
        return safeMessage + "<br/>数据库类型：" + safeDbType + "；建议联系人：" + safeContact + "；未通过项：" + failedCount + "项。";
    }

    private static boolean shouldCenterTitle(String rawMessage) {
        String normalizedMessage = Util.null2String(rawMessage).trim();
        if (Util.isBlank(normalizedMessage)) {
            return true;
        }
        // Strips trailing ASCII or full-width exclamation marks, so "数据库校验不通过！！" still counts as
        // the default title and is centered.
        String withoutPunct = normalizedMessage.replaceAll("[!！]+$", "");
        return "数据库校验不通过".equals(withoutPunct);
    }

    private static Map<String, List<JSONObject>> groupByDatabase(List<JSONObject> items) {
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        for (JSONObject item : items) {
            if (item == null) {
                continue;
            }
            String database = Util.null2String(item.getString("database"));
            // Items with no database share one group under the same label that is used for an
            // unknown database type.
            String key = Util.isBlank(database) ? "未知" : database;
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
        }
        return grouped;
    }

    private static String escapeHtml(String value) {
        // Blank input becomes an empty string, so whitespace-only text is dropped rather than
        // escaped.
        if (Util.isBlank(value)) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Escapes the five characters that can break out of HTML text or a quoted attribute.
            // For example, a<b becomes a&lt;b.
            switch (ch) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(ch);
                    break;
            }
        }
        return escaped.toString();
    }

}
