package weaver.monitor.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import weaver.monitor.log.Logger;

/**
 * 向页面推送消息：页面以唯一 id（targetPage）连接 WebSocket 端点 /websocket/{targetPage}（见 WebSocketConfig），
 * 消息以 JSON 文本发给以该 id 连接的全部会话；没有连接的页面时消息被丢弃。
 */
public class WebSocketSender {
    private static final Logger logger = Logger.getLogger(WebSocketSender.class);
    private static final Map<String, Set<WebSocketSession>> PAGE_SESSIONS = new ConcurrentHashMap<>();

    static void register(String targetPage, WebSocketSession session) {
        PAGE_SESSIONS.computeIfAbsent(targetPage, page -> ConcurrentHashMap.newKeySet())
                .add(new ConcurrentWebSocketSessionDecorator(session, 10000, 1024 * 1024));
    }

    static void unregister(String targetPage, WebSocketSession session) {
        Set<WebSocketSession> sessions = PAGE_SESSIONS.get(targetPage);
        if (sessions != null) {
            sessions.removeIf(s -> s.getId().equals(session.getId()));
        }
    }

    public void send(Object message, String targetPage) {
        sendText(targetPage, JSON.toJSONString(message));
    }

    /**
     * 不做循环引用检测，同一对象多次出现时都完整输出（不出现 $ref）
     */
    public void sendDisableCircularReference(Object message, String targetPage) {
        sendText(targetPage, JSON.toJSONString(message, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static void sendText(String targetPage, String text) {
        Set<WebSocketSession> sessions = targetPage == null ? null : PAGE_SESSIONS.get(targetPage);
        if (sessions == null) {
            return;
        }
        for (WebSocketSession session : sessions) {
            try {
                if (session.isOpen()) {
                    session.sendMessage(new TextMessage(text));
                } else {
                    sessions.remove(session);
                }
            } catch (IOException | RuntimeException e) {
                logger.error("推送页面{}消息失败", targetPage, e);
            }
        }
    }
}
