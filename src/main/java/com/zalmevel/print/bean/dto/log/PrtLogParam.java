/*
 * Carries the input for a batch print-count query: an operate type string and a list of Long data
 * ids, filled either through the setters or through the nested builder.
 */
package com.zalmevel.print.bean.dto.log;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * 日志参数对象
 */
public class PrtLogParam implements Serializable {
    private static final long serialVersionUID = 2970853009782025886L;
    
    @ApiModelProperty(name = "operatingType", dataType = "String", value = "操作类型")
    private String operateType;
    @ApiModelProperty(name = "operatingType", dataType = "List<Long>", value = "转化类型")
    private List<Long> dataIdList;

    public String getOperateType() {
        return operateType;
    }

    public List<Long> getDataIdList() {
        return dataIdList;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setDataIdList(List<Long> dataIdList) {
        this.dataIdList = dataIdList;
    }

    public static class Builder {
        /**
         * The builder writes straight into this one instance, so build returns the same object
         * every time, and any builder call made after build changes that already-built object.
         */
        private final PrtLogParam prtLogParam = new PrtLogParam();

        public Builder operateType(String operateType) {
            prtLogParam.operateType = operateType;
            return this;
        }

        public Builder dataIdList(List<Long> dataIdList) {
            prtLogParam.dataIdList = dataIdList;
            return this;
        }

        public PrtLogParam build() {
            return prtLogParam;
        }

    }
}
