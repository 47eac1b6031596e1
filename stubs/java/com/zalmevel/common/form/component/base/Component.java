// Stand-in for the maker's form component base class (not served by a registry): every registered component extends it.
package com.zalmevel.common.form.component.base;

public class Component {
}
