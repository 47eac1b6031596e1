package weaver.monitor.rule.common.serviceInspection.checkhandler;

import weaver.monitor.rule.common.serviceInspection.CheckHandler;

/**
 * @description: 仅供参考
 */
public class SimpleCheckHandler implements CheckHandler {

    /**
     * 只记录实际值与推荐值，不判定对错，总是通过
     */
    @Override
    public boolean check(String actualValue, String standardValue) {
        return true;
    }
}
