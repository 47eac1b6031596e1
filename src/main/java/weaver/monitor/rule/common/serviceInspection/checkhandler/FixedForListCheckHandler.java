package weaver.monitor.rule.common.serviceInspection.checkhandler;

import java.util.Arrays;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 各取值须为固定值
 */
public class FixedForListCheckHandler implements CheckHandler {

    /**
     * 实际值为逗号分隔的列表，每一项（去掉首尾空白）都等于标准值时通过；实际值为 null 时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue != null && Arrays.stream(actualValue.split(",")).map(String::trim).allMatch(standardValue::equals);
    }
}
