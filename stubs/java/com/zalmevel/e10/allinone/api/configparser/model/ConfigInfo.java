// Stand-in for the maker's config-comment parser library: a property line with the comment directives above it.
package com.zalmevel.e10.allinone.api.configparser.model;

public class ConfigInfo {

    private final ConfigInfoComment configInfoComment;

    private final ConfigInfoContent configInfoContent;

    public ConfigInfo(ConfigInfoComment configInfoComment, ConfigInfoContent configInfoContent) {
        this.configInfoComment = configInfoComment;
        this.configInfoContent = configInfoContent;
    }

    /**
     * null when no directive stands above the line.
     */
    public ConfigInfoComment getConfigInfoComment() {
        return configInfoComment;
    }

    public ConfigInfoContent getConfigInfoContent() {
        return configInfoContent;
    }
}
