/*
 * Holds the display settings for a node's comments: node name, recorder display, whether to show
 * the node name when the value is empty, a show type, and a date type with a date format. The
 * nested builder gathers the same six values and copies them into a new instance on build, and
 * instances can also be filled directly through the setters.
 */
package com.zalmevel.print.bean.param.comment;

import com.zalmevel.teams.print.util.date.DateType;

import java.io.Serializable;

/**
 * 意见配置参数
 */
public class PrtCommentConfig implements Serializable {

    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 2541537059954377595L;

    /**
     * 节点名称
     */
    private String nodeName;

    /**
     * 填单人
     */
    private String showRecorder;


    /**
     * 空值时显示节点名称
     */
    private Boolean emptyDisplay;


    private String showType;

    /**
     * 时间类型
     */
    private DateType dateType;

    /**
     * 时间内容格式
     */
    private String dateFormat;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getShowRecorder() {
        return showRecorder;
    }

    public void setShowRecorder(String showRecorder) {
        this.showRecorder = showRecorder;
    }

    /**
     * This is a boxed Boolean, so callers must handle null when emptyDisplay was never set.
     */
    public Boolean getEmptyDisplay() {
        return emptyDisplay;
    }

    public void setEmptyDisplay(Boolean emptyDisplay) {
        this.emptyDisplay = emptyDisplay;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public DateType getDateType() {
        return dateType;
    }

    public void setDateType(DateType dateType) {
        this.dateType = dateType;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * 构建对象
     */
    public static class Builder {
        /**
         * These are the builder's own copies of the six settings; any setting left unset stays
         * null and build passes it through as null.
         */
        private String nodeName;
        private String showRecorder;
        private Boolean emptyDisplay;
        private String showType;
        private DateType dateType;
        private String dateFormat;


        public Builder nodeName(String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        /**
         * The value passed here becomes showRecorder on the built config.
         */
        public Builder showRecorder(String recorderType) {
            this.showRecorder = recorderType;
            return this;
        }
        public Builder emptyDisplay(Boolean emptyDisplay) {
            this.emptyDisplay = emptyDisplay;
            return this;
        }
        public Builder showType(String showType) {
            this.showType = showType;
            return this;
        }
        public Builder dateType(DateType dateType) {
            this.dateType = dateType;
            return this;
        }
        public Builder dateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        /**
         * Each call creates a fresh PrtCommentConfig from the builder's current values, so one
         * builder can produce several independent configs, and later builder changes do not touch
         * configs already built.
         */
        public PrtCommentConfig build() {
            PrtCommentConfig prtCommentConfig = new PrtCommentConfig();
            prtCommentConfig.setNodeName(nodeName);
            prtCommentConfig.setShowRecorder(showRecorder);
            prtCommentConfig.setEmptyDisplay(emptyDisplay);
            prtCommentConfig.setShowType(showType);
            prtCommentConfig.setDateType(dateType);
            prtCommentConfig.setDateFormat(dateFormat);
            return prtCommentConfig;
        }
    }
}
