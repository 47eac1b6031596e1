package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 包含
 */
public class ContainCheckHandler implements CheckHandler {

    /**
     * 实际值中含标准值时通过；实际值为 null 时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue != null && actualValue.contains(standardValue);
    }
}
