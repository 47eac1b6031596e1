// Stand-in for the maker's field DTO IdCardFieldDto (not served by a registry): named by ComponentConfig.getFieldDtoClass, which calls no member of it.
package com.zalmevel.common.form.dto.field;

public class IdCardFieldDto extends FormFieldDto {
}
