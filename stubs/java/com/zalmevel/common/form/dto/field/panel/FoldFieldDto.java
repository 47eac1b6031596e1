// Stand-in for the maker's field DTO FoldFieldDto (not served by a registry): named by ComponentConfig.getFieldDtoClass, which calls no member of it.
package com.zalmevel.common.form.dto.field.panel;

import com.zalmevel.common.form.dto.field.FormFieldDto;

public class FoldFieldDto extends FormFieldDto {
}
