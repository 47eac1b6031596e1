// Stand-in for the maker's base of components that link records of other modules (not served by a registry): ComponentConfig.isRelateComponent tests for it.
package com.zalmevel.common.form.component.base;

public class RelateComponent extends Component {
}
