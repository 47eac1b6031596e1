// Stand-in for the maker's field DTO SubLayoutFieldDto (not served by a registry): named by ComponentConfig.getFieldDtoClass, which calls no member of it.
package com.zalmevel.common.form.dto.field.panel;

import com.zalmevel.common.form.dto.field.FormFieldDto;

public class SubLayoutFieldDto extends FormFieldDto {
}
