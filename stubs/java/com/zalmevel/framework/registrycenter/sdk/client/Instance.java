// Stand-in for the maker's registry-centre SDK: a service instance (address and metadata) whose route is taken offline or queried.
package com.zalmevel.framework.registrycenter.sdk.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class Instance {
    private String ip;
    private Integer port;
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

    @Override
    public String toString() {
        return "Instance{ip=" + ip + ", port=" + port + ", metadata=" + metadata + "}";
    }
}
