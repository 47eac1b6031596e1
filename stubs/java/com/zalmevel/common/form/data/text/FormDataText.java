// Stand-in for the maker's long-text value of a form field (not served by a registry).
package com.zalmevel.common.form.data.text;

public class FormDataText {
    private String content;
    private String contentObj;
    private String richContent;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentObj(String contentObj) {
        this.contentObj = contentObj;
    }

    public String getRichContent() {
        return richContent;
    }

    public void setRichContent(String richContent) {
        this.richContent = richContent;
    }
}
