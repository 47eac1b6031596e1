// Stand-in for the maker's component categories (not served by a registry): the categories ComponentConfig.checkFormat names.
package com.zalmevel.common.form.enums.component;

public enum FormComponentCategory {
    Relate, Select, File, RichText, Number
}
