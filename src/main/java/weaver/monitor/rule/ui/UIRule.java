package weaver.monitor.rule.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 运维平台的 UI 规则：操作名（如 startserver.json）对应的处理由各模块登记。
 */
public class UIRule implements UIExecutable {
    private static final Map<String, UIAction> ACTIONS = new ConcurrentHashMap<>();

    /**
     * 一个操作的处理
     */
    @FunctionalInterface
    public interface UIAction {
        Object handle(HttpServletRequest request, HttpServletResponse response, Map<String, Object> params) throws Exception;
    }

    public static void route(String name, UIAction action) {
        ACTIONS.put(name, action);
    }

    @Override
    public Object customPost(String name, HttpServletRequest request, HttpServletResponse response, Map<String, Object> params) throws Exception {
        UIAction action = ACTIONS.get(name);
        if (action == null) {
            throw new IllegalArgumentException("未知操作:" + name);
        }
        return action.handle(request, response, params);
    }
}
