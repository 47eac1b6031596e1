// Stand-in for the maker's form data row (not served by a registry): the parts ComponentConfig.checkFormat reads and rewrites.
package com.zalmevel.common.form.data.detail;

import com.zalmevel.common.form.data.option.FormDataOption;
import com.zalmevel.common.form.data.text.FormDataText;
import com.zalmevel.common.form.dto.field.FormFieldDto;

import java.util.List;

public class FormDataDetail {
    private FormFieldDto formField;
    private List<FormDataOption> dataOptions;
    private String content;
    private Object contentObj;
    private FormDataText dataText;
    private Boolean needCopy;

    public FormFieldDto getFormField() {
        return formField;
    }

    public List<FormDataOption> getDataOptions() {
        return dataOptions;
    }

    public void setDataOptions(List<FormDataOption> dataOptions) {
        this.dataOptions = dataOptions;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Object getContentObj() {
        return contentObj;
    }

    public FormDataText getDataText() {
        return dataText;
    }

    public void setDataText(FormDataText dataText) {
        this.dataText = dataText;
    }

    public Boolean getNeedCopy() {
        return needCopy;
    }
}
