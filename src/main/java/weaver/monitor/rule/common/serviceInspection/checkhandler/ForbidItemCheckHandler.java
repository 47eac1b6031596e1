package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 禁止配置的项
 */
public class ForbidItemCheckHandler implements CheckHandler {

    /**
     * 该配置项禁止出现：读到它即不通过，与取值无关
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return false;
    }
}
