package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 禁止配置的值
 */
public class ForbidCheckHandler implements CheckHandler {

    /**
     * 实际值中不含标准值（禁止配置的值）时通过；实际值为 null 时通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue == null || !actualValue.contains(standardValue);
    }
}
