// Stand-in for the maker's config-comment parser library: one parsed configuration file.
package com.zalmevel.e10.allinone.api.configparser.model;

import java.util.List;
import java.util.Set;

public class AppConfig {

    private final List<ConfigInfo> configInfos;

    private final Set<String> rmKeySet;

    private final Set<String> ignoreCloud;

    public AppConfig(List<ConfigInfo> configInfos, Set<String> rmKeySet, Set<String> ignoreCloud) {
        this.configInfos = configInfos;
        this.rmKeySet = rmKeySet;
        this.ignoreCloud = ignoreCloud;
    }

    /**
     * Every property line of the file, in file order.
     */
    public List<ConfigInfo> getConfigInfos() {
        return configInfos;
    }

    /**
     * Keys to remove from the configuration.
     */
    public Set<String> getRmKeySet() {
        return rmKeySet;
    }

    /**
     * Keys left as they are on a cloud deployment.
     */
    public Set<String> getIgnoreCloud() {
        return ignoreCloud;
    }
}
