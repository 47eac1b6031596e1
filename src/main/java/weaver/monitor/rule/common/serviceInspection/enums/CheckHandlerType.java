/*
 * Maps each string key used to pick a check rule to one CheckHandler instance, created once when
 * the enum loads. get resolves a key by scanning the constants in declaration order and comparing
 * keys case-insensitively, so "FIXED" and "fixed" both yield FIXED, and getHandler then returns
 * that constant's instance.
 */
package weaver.monitor.rule.common.serviceInspection.enums;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ContainCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.FixedCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.FixedForListCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ForbidCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ForbidItemCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.LowerLimitCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.NeedItemCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.NotContainCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.RangeCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ReverseContainCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.ReverseContainForListCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.SimpleCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.UnFixedCheckHandler;
import weaver.monitor.rule.common.serviceInspection.checkhandler.UpperLimitCheckHandler;

public enum CheckHandlerType {
    SIMPLED("simple", new SimpleCheckHandler()),
    FIXED("fixed", new FixedCheckHandler()),
    FORBID("forbid", new ForbidCheckHandler()),
    FORBID_ITEM("forbid_item", new ForbidItemCheckHandler()),
    RANGE("range", new RangeCheckHandler()),
    LOWER_LIMIT("lower_limit", new LowerLimitCheckHandler()),
    UPPER_LIMIT("upper_limit", new UpperLimitCheckHandler()),
    /**
     * The lookup key here is "must", which is what get matches; the constant name NEED_ITEM plays
     * no part in lookup.
     */
    NEED_ITEM("must", new NeedItemCheckHandler()),
    CONTAIN("contain", new ContainCheckHandler()),
    NOT_CONTAIN("not_contain", new NotContainCheckHandler()),
    REVERSE_CONTAIN("reverse_contain", new ReverseContainCheckHandler()),
    REVERSE_CONTAIN_LIST("reverse_contain_list", new ReverseContainForListCheckHandler()),
    FIXED_LIST("fixed_list", new FixedForListCheckHandler()),
    UN_FIXED("un_fixed", new UnFixedCheckHandler()),
    ;

    private String type;
    /**
     * Set once per constant, so getHandler returns the same instance on every call and all checks
     * of this type share it.
     */
    private CheckHandler handler;

    CheckHandlerType(String type, CheckHandler handler) {
        this.type = type;
        this.handler = handler;
    }

    public String getType() {
        return type;
    }

    public CheckHandler getHandler() {
        return handler;
    }

    /**
     * Returns the first constant whose key equals the argument ignoring case; an unknown key or
     * null gives null (equalsIgnoreCase is false for null), so callers must check before calling
     * getHandler.
     */
    public static CheckHandlerType get(String type) {
        for (CheckHandlerType it : CheckHandlerType.values()) {
            if (it.getType().equalsIgnoreCase(type)) {
                return it;
            }
        }
        return null;
    }
}
