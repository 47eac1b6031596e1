// Stand-in for the maker's form component ContractComponent (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.editable;

import com.zalmevel.common.form.component.base.RelateComponent;

public class ContractComponent extends RelateComponent {
}
