// Stand-in for the maker's config-comment parser library: one property line, key and value.
package com.zalmevel.e10.allinone.api.configparser.model;

public class ConfigInfoContent {

    private final String key;

    private final String value;

    public ConfigInfoContent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
