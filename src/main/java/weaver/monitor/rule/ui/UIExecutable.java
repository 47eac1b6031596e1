package weaver.monitor.rule.ui;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * UI 规则：按操作名处理页面请求。
 */
public interface UIExecutable {
    Object customPost(String name, HttpServletRequest request, HttpServletResponse response, Map<String, Object> params) throws Exception;
}
