// Stand-in for the maker's selected option of a form field (not served by a registry).
package com.zalmevel.common.form.data.option;

public class FormDataOption {
    private Long optionId;

    public Long getOptionId() {
        return optionId;
    }
}
