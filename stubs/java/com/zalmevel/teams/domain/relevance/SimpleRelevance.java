// Stand-in for the teams domain's relevance (not served by a registry): a link to a record of another module.
package com.zalmevel.teams.domain.relevance;

public class SimpleRelevance {
    private String targetModule;

    public String getTargetModule() {
        return targetModule;
    }
}
