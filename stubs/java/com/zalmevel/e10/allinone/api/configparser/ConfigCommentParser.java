// Stand-in for the maker's config-comment parser library: reads the directives written in the comments of a .properties file.
package com.zalmevel.e10.allinone.api.configparser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.zalmevel.e10.allinone.api.configparser.model.AppConfig;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfo;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoComment;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoCommentConditionDto;
import com.zalmevel.e10.allinone.api.configparser.model.ConfigInfoContent;

/**
 * Parses a .properties file whose comment lines may carry directives, "#@name=value":
 * <pre>
 * #@type=fixed                  how the key is handled (fixed, env, ...)
 * #@value=text                  the value the comment gives the key ("#@value=" gives "")
 * #@cover                       the value may overwrite one already set ("#@cover=false" for no)
 * #@when=a.key,b.key=1          items that must hold for #@value: a key that is set, or key=value
 * #@condition.when=c.key=2      the items of the next condition
 * #@condition.value=x           closes a condition: x when its items hold (no items: the fallback)
 * some.key=value
 * #@rm=old.key1,old.key2        keys to remove (anywhere in the file)
 * #@ignoreCloud=k1,k2           keys left alone on a cloud deployment (anywhere in the file)
 * </pre>
 * The directives stand in the comment lines right above their property line; a blank line between
 * them drops them. Other comment lines, and directives of other names, are plain comments.
 * Property lines follow java.util.Properties (separators, escapes, continuation lines).
 */
public class ConfigCommentParser {

    /**
     * Only the property lines that carry directives.
     */
    public static List<ConfigInfo> getConfigInfos(List<String> lines) {
        return parse(lines).getConfigInfos().stream()
                .filter(configInfo -> configInfo.getConfigInfoComment() != null)
                .collect(Collectors.toList());
    }

    /**
     * Every property line of the file named name, with the file's removal and cloud lists.
     */
    public static AppConfig getAppConfig(String name, List<String> lines) {
        return parse(lines);
    }

    private static AppConfig parse(List<String> lines) {
        List<ConfigInfo> configInfos = new ArrayList<>();
        Set<String> rmKeySet = new LinkedHashSet<>();
        Set<String> ignoreCloud = new LinkedHashSet<>();
        ConfigInfoComment comment = null;
        List<String> conditionWhen = new ArrayList<>();
        StringBuilder logicalLine = new StringBuilder();
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            if (logicalLine.length() > 0) {
                // continuation of a property line ending in an odd number of backslashes
                logicalLine.append('\n').append(line);
                if (!continues(line)) {
                    configInfos.add(new ConfigInfo(comment, content(logicalLine.toString())));
                    logicalLine.setLength(0);
                    comment = null;
                }
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                comment = null;
                conditionWhen = new ArrayList<>();
                continue;
            }
            if (trimmed.startsWith("#") || trimmed.startsWith("!")) {
                String text = trimmed.substring(1).trim();
                if (!text.startsWith("@")) {
                    continue;
                }
                int eq = text.indexOf('=');
                String directive = (eq < 0 ? text.substring(1) : text.substring(1, eq)).trim();
                String value = eq < 0 ? null : text.substring(eq + 1).trim();
                if ("rm".equals(directive)) {
                    rmKeySet.addAll(items(value));
                } else if ("ignoreCloud".equals(directive)) {
                    ignoreCloud.addAll(items(value));
                } else if (Arrays.asList("type", "value", "cover", "when", "condition.when", "condition.value").contains(directive)) {
                    if (comment == null) {
                        comment = new ConfigInfoComment();
                    }
                    switch (directive) {
                        case "type":
                            comment.setType(value);
                            break;
                        case "value":
                            comment.setValue(value == null ? "" : value);
                            break;
                        case "cover":
                            comment.setCover(value == null || Boolean.parseBoolean(value));
                            break;
                        case "when":
                            comment.getWhen().addAll(items(value));
                            break;
                        case "condition.when":
                            conditionWhen.addAll(items(value));
                            break;
                        default:
                            comment.getCondition().add(new ConfigInfoCommentConditionDto(conditionWhen, value == null ? "" : value));
                            conditionWhen = new ArrayList<>();
                    }
                }
                continue;
            }
            if (continues(line)) {
                logicalLine.append(line);
                continue;
            }
            configInfos.add(new ConfigInfo(comment, content(line)));
            comment = null;
            conditionWhen = new ArrayList<>();
        }
        if (logicalLine.length() > 0) {
            configInfos.add(new ConfigInfo(comment, content(logicalLine.toString())));
        }
        return new AppConfig(configInfos, rmKeySet, ignoreCloud);
    }

    private static boolean continues(String line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    private static ConfigInfoContent content(String propertyLine) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(propertyLine));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("配置行无法解析：" + propertyLine, e);
        }
        String key = properties.stringPropertyNames().iterator().next();
        return new ConfigInfoContent(key, properties.getProperty(key));
    }

    private static List<String> items(String value) {
        if (value == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
