// Stand-in for the maker's form component Mobile (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.editable;

import com.zalmevel.common.form.component.base.Component;

public class Mobile extends Component {
}
