// Stand-in for the maker's config-comment parser library: the directives written in the comment above a property line.
package com.zalmevel.e10.allinone.api.configparser.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigInfoComment {

    private String type;

    private String value;

    private boolean cover;

    private final List<String> when = new ArrayList<>();

    private final List<ConfigInfoCommentConditionDto> condition = new ArrayList<>();

    /**
     * How the key is handled, such as "fixed" or "env"; null when the comment names none.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The value the comment gives the key; null when it gives none.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Whether the value may overwrite one already set.
     */
    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public List<String> getWhen() {
        return when;
    }

    public List<ConfigInfoCommentConditionDto> getCondition() {
        return condition;
    }
}
