// Stand-in for the maker's config-centre SDK: a request that publishes several configurations.
package com.zalmevel.framework.configcenter.sdk.client.models;

import java.util.Map;

public class BatchUpdateConfigRequest extends BaseConfigRequest {

    /**
     * dataId → 配置内容
     */
    private Map<String, String> dataIdConfigStrMap;

    public Map<String, String> getDataIdConfigStrMap() {
        return dataIdConfigStrMap;
    }

    public void setDataIdConfigStrMap(Map<String, String> dataIdConfigStrMap) {
        this.dataIdConfigStrMap = dataIdConfigStrMap;
    }
}
