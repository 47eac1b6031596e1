package weaver.monitor.rule.common.baseDataVerify;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.common.baseDataVerify.service.BaseDataVerifyManager;
import weaver.monitor.rule.ui.UIRule;

/**
 * 基础数据校验的页面操作
 */
@Component
public class BaseDataVerifyRoutes {

    public BaseDataVerifyRoutes() {
        UIRule.route("verifyAllImpl.json", (request, response, params) -> BaseDataVerifyManager.getInstance().verifyAllImpl());
    }
}
