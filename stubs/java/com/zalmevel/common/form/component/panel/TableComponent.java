// Stand-in for the maker's form component TableComponent (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.panel;

import com.zalmevel.common.form.component.base.Component;

public class TableComponent extends Component {
}
