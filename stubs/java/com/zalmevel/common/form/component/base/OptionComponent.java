// Stand-in for the maker's base of option components (not served by a registry): ComponentConfig.isOptionComponent tests for it.
package com.zalmevel.common.form.component.base;

public class OptionComponent extends Component {
}
