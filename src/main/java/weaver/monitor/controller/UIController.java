package weaver.monitor.controller;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartHttpServletRequest;

import weaver.monitor.bean.JdbcTemplate;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.operationLog.entity.OperationLog;
import weaver.monitor.util.RuleUtil;

/**
 * 页面请求入口：/&lt;操作名&gt;.json 交给 UI 规则处理，应答为 JsonResponse。
 * 请求期间 operationLog 保存本次操作（操作名、登记在 operation 表的类型和详情、操作人、来源 IP）。
 */
@RestController
public class UIController {
    private static final Logger logger = Logger.getLogger(UIController.class);
    public static final ThreadLocal<OperationLog> operationLog = new ThreadLocal<>();
    /** 正在处理请求的线程及其请求的 url（按 url 结束线程用），禁止访问的 url */
    public static final Map<Thread, String> servingUrls = new ConcurrentHashMap<>();
    public static final Set<String> forbiddenUrls = ConcurrentHashMap.newKeySet();
    private final JdbcTemplate jdbcTemplate;

    public UIController(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @RequestMapping("/{operation}.json")
    public JsonResponse handle(@PathVariable("operation") String operation, @RequestBody(required = false) Map<String, Object> body,
                               HttpServletRequest request, HttpServletResponse response) {
        String name = operation + ".json";
        Map<String, Object> params = new HashMap<>();
        request.getParameterMap().forEach((k, v) -> params.put(k, v.length == 1 ? v[0] : v));
        if (body != null) {
            params.putAll(body);
        }
        JsonResponse jsonResponse = new JsonResponse();
        try {
            if (forbiddenUrls.contains(request.getRequestURI())) {
                throw new SecurityException("禁止访问" + request.getRequestURI());
            }
            servingUrls.put(Thread.currentThread(), request.getRequestURI());
            operationLog.set(newOperationLog(name, request));
            // 请求的操作人作为已登录用户，供读取 Spring Security 登录信息的代码使用（登录本身不在本程序中）
            SecurityContextHolder.getContext().setAuthentication(
                    new UsernamePasswordAuthenticationToken(operationLog.get().getHandler(), null, Collections.emptyList()));
            Object result = RuleUtil.getHighPriorityUIRule().customPost(name, request, response, params);
            if (result instanceof JsonResponse) {
                return (JsonResponse) result;
            }
            jsonResponse.setSuccess(true);
            jsonResponse.setCode(0);
            jsonResponse.setData(result);
        } catch (Exception e) {
            logger.error("处理请求失败:" + name, e);
            jsonResponse.setSuccess(false);
            jsonResponse.setCode(-2);
            jsonResponse.setData(e.getMessage());
        } finally {
            servingUrls.remove(Thread.currentThread());
            operationLog.remove();
            SecurityContextHolder.clearContext();
        }
        return jsonResponse;
    }

    /**
     * 上传文件的请求（multipart）：上传的文件（表单项 file）放在请求属性 file 中，其余同 handle
     */
    @RequestMapping(value = "/{operation}.json", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public JsonResponse upload(@PathVariable("operation") String operation, MultipartHttpServletRequest request,
                               HttpServletResponse response) {
        request.setAttribute("file", request.getFile("file"));
        return handle(operation, null, request, response);
    }

    private OperationLog newOperationLog(String name, HttpServletRequest request) {
        String type = "normal";
        String detail = null;
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "select operation_type, operation_detail from operation where operation_url = ?", name);
        if (!rows.isEmpty()) {
            type = String.valueOf(rows.get(0).get("operation_type"));
            detail = (String) rows.get(0).get("operation_detail");
        }
        String handler = request.getRemoteUser() == null ? "anonymous" : request.getRemoteUser();
        OperationLog log = new OperationLog(type, request.getRemoteAddr(), name, detail, null, handler);
        log.setOperationTime(new Date());
        return log;
    }
}
