/*
 * Passes only when the actual value does not contain the standard value as a substring, so "abc"
 * against "b" fails.
 */
package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 不包含
 */
public class NotContainCheckHandler implements CheckHandler {

    @Override
    public boolean check(String actualValue, String standardValue) {
        if(!actualValue.contains(standardValue)){
            return true;
        }
        return false;
    }

}
