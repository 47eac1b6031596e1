// Stand-in for the maker's form field DTO (not served by a registry): the field's component key.
package com.zalmevel.common.form.dto.field;

public class FormFieldDto {
    private String componentKey;

    public String getComponentKey() {
        return componentKey;
    }
}
