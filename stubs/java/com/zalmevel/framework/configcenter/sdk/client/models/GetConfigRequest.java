// Stand-in for the maker's config-centre SDK: a request for one configuration.
package com.zalmevel.framework.configcenter.sdk.client.models;

public class GetConfigRequest extends BaseConfigRequest {

    private String dataId;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
