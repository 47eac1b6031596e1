// Stand-in for the maker's form component SystemField (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.base;

public class SystemField extends Component {
}
