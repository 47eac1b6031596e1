// Stand-in for the maker's form component DateInterval (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.complex;

import com.zalmevel.common.form.component.base.Component;

public class DateInterval extends Component {
}
