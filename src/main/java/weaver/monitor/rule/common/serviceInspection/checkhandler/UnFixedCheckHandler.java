package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 禁止取值
 */
public class UnFixedCheckHandler implements CheckHandler {

    /**
     * 实际值（去掉首尾空白）不等于标准值时通过；实际值为 null 时通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue == null || !actualValue.trim().equals(standardValue);
    }
}
