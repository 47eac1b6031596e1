package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 固定值
 */
public class FixedCheckHandler implements CheckHandler {

    /**
     * 实际值（去掉首尾空白）与标准值完全相同时通过；实际值为 null 时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue != null && actualValue.trim().equals(standardValue);
    }
}
