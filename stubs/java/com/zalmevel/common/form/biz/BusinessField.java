// Stand-in for the maker's business field (not served by a registry): its scenario config JSON.
package com.zalmevel.common.form.biz;

public class BusinessField {
    private String scenarioDefConfigParam;

    public String getScenarioDefConfigParam() {
        return scenarioDefConfigParam;
    }
}
