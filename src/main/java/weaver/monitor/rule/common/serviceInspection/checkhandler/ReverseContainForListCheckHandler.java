package weaver.monitor.rule.common.serviceInspection.checkhandler;

import java.util.Arrays;
import java.util.List;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 各取值须为标准值之一
 */
public class ReverseContainForListCheckHandler implements CheckHandler {

    /**
     * 实际值与标准值都为逗号分隔的列表，实际值的每一项都在标准值中时通过；实际值为 null 时不通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (actualValue == null) {
            return false;
        }
        List<String> standards = Arrays.asList(standardValue.split(","));
        return Arrays.stream(actualValue.split(",")).map(String::trim).filter(v -> !v.isEmpty()).allMatch(standards::contains);
    }
}
