package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 下限
 */
public class LowerLimitCheckHandler implements CheckHandler {

    /**
     * 实际值不小于标准值时通过；两者可带单位（如 2048m、5MB/s），按 ConfigPraseUtil 换算后比较，无法换算时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        try {
            return ConfigPraseUtil.praseStringToDoubleWithUnit(actualValue.trim()) >= ConfigPraseUtil.praseStringToDoubleWithUnit(standardValue);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
