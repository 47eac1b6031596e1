// Stand-in for the maker's form component TextArea (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.editable;

import com.zalmevel.common.form.component.base.Component;

public class TextArea extends Component {
}
