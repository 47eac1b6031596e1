package weaver.monitor.rule.common.serviceInspection.checkhandler;

import java.util.Arrays;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 取值须为标准值之一
 */
public class ReverseContainCheckHandler implements CheckHandler {

    /**
     * 标准值为逗号分隔的可选值，实际值（去掉首尾空白）是其中之一时通过，如标准值 "1,2" 时 "2" 通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return actualValue != null && Arrays.asList(standardValue.split(",")).contains(actualValue.trim());
    }
}
