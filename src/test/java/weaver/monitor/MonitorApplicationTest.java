package weaver.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.controller.JsonResponse;
import weaver.monitor.controller.UIController;
import weaver.monitor.core.RuleScheduler;
import weaver.monitor.rule.template.SimpleScheduleExecutableTemplate;
import weaver.monitor.rule.ui.UIRule;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MonitorApplicationTest {
    @Autowired
    TestRestTemplate rest;
    @Autowired
    RuleScheduler scheduler;

    @Test
    void requestReachesUiRuleAndAnswersJsonResponse() {
        UIRule.route("echoTest.json", (request, response, params) ->
                params.get("a") + ":" + UIController.operationLog.get().getOperationName());
        JsonResponse ok = rest.postForObject("/echoTest.json?a=1", Map.of(), JsonResponse.class);
        assertTrue(ok.isSuccess());
        assertEquals("1:echoTest.json", ok.getData());

        JsonResponse unknown = rest.postForObject("/noSuchOperation.json", Map.of(), JsonResponse.class);
        assertFalse(unknown.isSuccess());
        assertEquals(-2, unknown.getCode());
        assertTrue(new File(RuntimeUtil.E_MONITOR_ROOT_PATH, "db/monitordb.mv.db").isFile());
    }

    @Test
    void schedulerCallsRegisteredRule() throws Exception {
        CountDownLatch called = new CountDownLatch(2);
        scheduler.schedule(new SimpleScheduleExecutableTemplate() {
            @Override
            public void process() {
                called.countDown();
            }
        }, 50);
        assertTrue(called.await(5, TimeUnit.SECONDS));
    }
}
