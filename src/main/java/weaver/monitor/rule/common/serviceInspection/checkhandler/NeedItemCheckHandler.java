package weaver.monitor.rule.common.serviceInspection.checkhandler;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 必须配置
 */
public class NeedItemCheckHandler implements CheckHandler {

    /**
     * 配置项必须存在：实际值为空或为 NULL（未读到）时不通过；标准值不为空时实际值还须等于它
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        if (StringUtils.isBlank(actualValue) || "NULL".equals(actualValue.trim())) {
            return false;
        }
        return StringUtils.isEmpty(standardValue) || actualValue.trim().equals(standardValue);
    }
}
