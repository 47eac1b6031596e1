package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.util.ConfigPraseUtil;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 范围
 */
public class RangeCheckHandler implements CheckHandler {

    /**
     * 标准值为 "下限,上限"（可带单位），实际值在两者之间（含端点）时通过；无法换算时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        try {
            String[] range = standardValue.split(",");
            double value = ConfigPraseUtil.praseStringToDoubleWithUnit(actualValue.trim());
            return value >= ConfigPraseUtil.praseStringToDoubleWithUnit(range[0].trim())
                    && value <= ConfigPraseUtil.praseStringToDoubleWithUnit(range[1].trim());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
