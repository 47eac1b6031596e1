package weaver.monitor.util;

import weaver.monitor.rule.bus.BusExecutable;
import weaver.monitor.rule.bus.BusRule;
import weaver.monitor.rule.ui.UIExecutable;
import weaver.monitor.rule.ui.UIRule;

/**
 * 取得当前生效的 UI 规则和业务规则。
 */
public class RuleUtil {
    private static final UIExecutable UI_RULE = new UIRule();
    private static final BusExecutable BUS_RULE = new BusRule();

    public static UIExecutable getHighPriorityUIRule() {
        return UI_RULE;
    }

    public static BusExecutable getHighPriorityBusRule() {
        return BUS_RULE;
    }
}
