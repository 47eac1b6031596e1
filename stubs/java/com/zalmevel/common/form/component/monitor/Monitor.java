// Stand-in for the maker's form component Monitor (not served by a registry): registered by ComponentConfig, which calls no member of it.
package com.zalmevel.common.form.component.monitor;

import com.zalmevel.common.form.component.base.Component;

public class Monitor extends Component {
}
