/*
 * Bundles what a node-comment query needs: the data id, the module (business type), a
 * PrtCommentConfig with display settings, and a free-form map of custom parameters. It is the
 * input that PrtCommentApiService.queryNodeComment takes, and the nested builder assembles it in
 * one chain.
 */
package com.zalmevel.print.bean.param.comment;

import java.io.Serializable;
import java.util.Map;

/**
 * 节点意见查询参数对象
 */
public class PrtCommentParam implements Serializable {

    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 8635864904196150380L;

    /**
     * 数据id
     */
    private Long dataId;

    /**
     * 业务类型
     */
    private String module;

    /**
     * 意见配置
     */
    private PrtCommentConfig commentConfig;

    /**
     * 自定义参数
     */
    private Map<String, Object> customParam;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public PrtCommentConfig getCommentConfig() {
        return commentConfig;
    }

    public void setCommentConfig(PrtCommentConfig commentConfig) {
        this.commentConfig = commentConfig;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it are seen by every
     * holder of this param.
     */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /**
     * 构建对象
     */
    public static class Builder {
        private Long dataId;
        private String module;
        /**
         * This value is held here under the name commentConfigParam, and build writes it to
         * commentConfig.
         */
        private PrtCommentConfig commentConfigParam;
        private Map<String, Object> customParam;

        public Builder dataId(Long dataId) {
            this.dataId = dataId;
            return this;
        }
        public Builder commentConfigParam(PrtCommentConfig commentConfigParam) {
            this.commentConfigParam = commentConfigParam;
            return this;
        }
        public Builder customParam(Map<String, Object> customParam) {
            this.customParam = customParam;
            return this;
        }
        public Builder module(String module) {
            this.module = module;
            return this;
        }

        /**
         * Creates a new param on every call, but the config and the map are passed by reference,
         * so the builder and every param it builds share those same objects.
         */
        public PrtCommentParam build() {
            PrtCommentParam prtCommentParam = new PrtCommentParam();
            prtCommentParam.setDataId(dataId);
            prtCommentParam.setCommentConfig(commentConfigParam);
            prtCommentParam.setCustomParam(customParam);
            prtCommentParam.setModule(module);
            return prtCommentParam;
        }
    }
}
