/*
 * Maps a handful of video-related file object fields to a display name and a numeric label id;
 * getName resolves the localized text through SystemEnv, passing the label id as a string together
 * with the stored name.
 */
package com.zalmevel.eteams.file.client.file.enums;

import com.zalmevel.common.i18n.label.SystemEnv;

public enum FileobjFieldEnum {
    videoThumb("视频封面", 211508),
    videoHeight("视频高度", 211509),
    videoWidth("视频宽度", 211510),
    videoTime("视频时间长度", 211511),
    videoThumbBan("禁止生成视频封面", 0),
    ;

    private String  name;
    private Integer labelid;

    FileobjFieldEnum(String name){
        this.name = name;
    }
    FileobjFieldEnum(String name, Integer labelid) {
        this.name = name;
        this.labelid = labelid;
    }

    public String getName() {
        return SystemEnv.getHtmlLabelName(String.valueOf(labelid), name);
    }

    /**
     * Enum constants are single shared instances, so setName and setLabelid change the value every
     * caller in the JVM sees from then on.
     */
    public void setName(String name) {
        this.name = name;
    }

    public Integer getLabelid() {
        return labelid;
    }

    public void setLabelid(Integer labelid) {
        this.labelid = labelid;
    }
}
