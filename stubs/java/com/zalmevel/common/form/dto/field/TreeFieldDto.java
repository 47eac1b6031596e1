// Stand-in for the maker's field DTO TreeFieldDto (not served by a registry): named by ComponentConfig.getFieldDtoClass, which calls no member of it.
package com.zalmevel.common.form.dto.field;

public class TreeFieldDto extends FormFieldDto {
}
