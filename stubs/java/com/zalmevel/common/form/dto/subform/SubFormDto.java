// Stand-in for the maker's field DTO SubFormDto (not served by a registry): named by ComponentConfig.getFieldDtoClass, which calls no member of it.
package com.zalmevel.common.form.dto.subform;

import com.zalmevel.common.form.dto.field.FormFieldDto;

public class SubFormDto extends FormFieldDto {
}
