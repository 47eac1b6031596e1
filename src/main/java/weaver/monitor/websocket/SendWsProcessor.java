package weaver.monitor.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

import weaver.monitor.common.WebsocetRsStatus;

/**
 * 向页面推送操作进度：消息为 {"dataType":…, "status":"LOADING|SUCCESS|FAILURE", "data":…}，没有的项不出现。
 */
public class SendWsProcessor {

    private static class SendWsProcessorHolder {
        private static final SendWsProcessor HOLDER = new SendWsProcessor();
    }

    public static SendWsProcessor getInstance() {
        return SendWsProcessorHolder.HOLDER;
    }

    private SendWsProcessor() {
    }

    public void sendWebsocket(String targetPage, String dataType, WebsocetRsStatus status, Object data) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("dataType", dataType);
        message.put("status", status);
        message.put("data", data);
        new WebSocketSender().send(message, targetPage);
    }

    public void sendWebsocket(String targetPage, String dataType, Object data) {
        sendWebsocket(targetPage, dataType, null, data);
    }

    /**
     * 推送一行进度日志
     */
    public void sendWebsocketHavePage(String targetPage, String msg) {
        sendWebsocket(targetPage, null, WebsocetRsStatus.LOADING, msg);
    }

    /**
     * 推送一行失败日志
     */
    public void sendWebsocketHavePageFail(String targetPage, String msg) {
        sendWebsocket(targetPage, null, WebsocetRsStatus.FAILURE, msg);
    }
}
