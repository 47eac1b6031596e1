// Stand-in for the maker's config-comment parser library: one condition of a comment, the value that holds when every "when" item holds.
package com.zalmevel.e10.allinone.api.configparser.model;

import java.util.List;

public class ConfigInfoCommentConditionDto {

    private final List<String> when;

    private final String value;

    public ConfigInfoCommentConditionDto(List<String> when, String value) {
        this.when = when;
        this.value = value;
    }

    /**
     * Items "key" (the key must be set) or "key=value"; empty for the fallback condition.
     */
    public List<String> getWhen() {
        return when;
    }

    public String getValue() {
        return value;
    }
}
