package weaver.monitor.rule.common.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A page connected to the monitor's WebSocket endpoint /websocket/{page}: collects the messages pushed to it.
 */
public class PageMessages implements AutoCloseable {
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final WebSocketSession session;

    public PageMessages(int port, String page) throws Exception {
        session = new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession s, TextMessage message) {
                messages.add(JSON.parseObject(message.getPayload()));
            }
        }, "ws://127.0.0.1:" + port + "/websocket/" + page).get();
    }

    /**
     * The first message matching test, waiting up to seconds for it (null when none came)
     */
    public JSONObject await(Predicate<JSONObject> test, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            for (JSONObject message : messages) {
                if (test.test(message)) {
                    return message;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public List<JSONObject> all() {
        return messages;
    }

    @Override
    public void close() throws Exception {
        session.close();
    }
}
