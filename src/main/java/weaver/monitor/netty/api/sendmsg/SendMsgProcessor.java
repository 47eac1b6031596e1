package weaver.monitor.netty.api.sendmsg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.util.SpringContextUtil;

/**
 * 向代理发送数据：代理由 monitoragent.code 确定，数据交给代理插件 e-monitor-robot-{plugin} 的处理器 handler
 * （代理的 HTTP 动作，参数 data）
 */
public class SendMsgProcessor {
    private static final Logger logger = Logger.getLogger(SendMsgProcessor.class);

    private static class SendMsgProcessorHolder {
        private static final SendMsgProcessor HOLDER = new SendMsgProcessor();
    }

    public static SendMsgProcessor getInstance() {
        return SendMsgProcessorHolder.HOLDER;
    }

    private SendMsgProcessor() {
    }

    /**
     * @return 代理是否处理成功
     */
    public boolean sendDataToClient(String code, String plugin, String handler, Object data) {
        List<String> ips = SpringContextUtil.getBean(JdbcTemplate.class).queryForList("select ip from monitoragent where code=?", String.class, code);
        if (ips.isEmpty()) {
            logger.error("未找到代理{}，无法发送{}", code, handler);
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        return HttpClient.parseRs(HttpClient.doPostSecurity(handler, "e-monitor-robot-" + plugin, ips.get(0), params));
    }
}
