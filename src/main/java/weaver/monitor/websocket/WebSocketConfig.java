package weaver.monitor.websocket;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * 页面的 WebSocket 端点 /websocket/{targetPage}：路径最后一段是页面的唯一 id，WebSocketSender 按它推送消息。
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(new PageHandler(), "/websocket/*").setAllowedOrigins("*");
    }

    static class PageHandler extends TextWebSocketHandler {
        @Override
        public void afterConnectionEstablished(WebSocketSession session) {
            WebSocketSender.register(targetPage(session), session);
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            WebSocketSender.unregister(targetPage(session), session);
        }

        private static String targetPage(WebSocketSession session) {
            String path = session.getUri().getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
