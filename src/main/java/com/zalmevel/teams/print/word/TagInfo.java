package com.zalmevel.teams.print.word;

/**
 * The value found for one placeholder. content replaces the tag and is never null: a tag with no
 * value is blanked. inDataTable says the value was already written into table rows or cells;
 * fieldType "second" marks a bookmark field whose tag stays in place.
 */
public class TagInfo {

    private String content = "";

    private boolean inDataTable;

    private String fieldType;

    public TagInfo() {
    }

    public TagInfo(String content) {
        setContent(content);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    public boolean getInDataTable() {
        return inDataTable;
    }

    public void setInDataTable(boolean inDataTable) {
        this.inDataTable = inDataTable;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
