// Stand-in for the maker's config-centre SDK: a request that publishes one configuration.
package com.zalmevel.framework.configcenter.sdk.client.models;

public class UpdateConfigRequest extends BaseConfigRequest {

    private String dataId;
    private String configInfoStr;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getConfigInfoStr() {
        return configInfoStr;
    }

    public void setConfigInfoStr(String configInfoStr) {
        this.configInfoStr = configInfoStr;
    }
}
