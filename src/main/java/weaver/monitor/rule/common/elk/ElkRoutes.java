package weaver.monitor.rule.common.elk;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.sort.SortOrder;
import org.springframework.stereotype.Component;

import cn.hutool.core.date.DateUtil;
import weaver.monitor.rule.common.elk.collect.DashboardDataQuerier;
import weaver.monitor.rule.common.elk.collect.PnResponseTimeQuerier;
import weaver.monitor.rule.ui.UIRule;

/**
 * ELK 看板与日志检索的页面操作。时间参数为毫秒数或 yyyy-MM-dd HH:mm:ss；judgmentsStartTime、judgmentsEndTime
 * 是选出 top 服务的时间窗口，startTime、endTime 是作图的时间窗口；sort 为 asc 或 desc。
 */
@Component
public class ElkRoutes {

    public ElkRoutes() {
        DashboardDataQuerier q = DashboardDataQuerier.getInstance();
        UIRule.route("httpAverageResponseTimeTop.json", (request, response, p) -> q.httpAverageResponseTimeTop(
                date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboProviderAverageResponseTimeTop.json", (request, response, p) -> q.dubboProviderAverageResponseTimeTop(
                date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboConsumerAverageResponseTimeTop.json", (request, response, p) -> q.dubboConsumerAverageResponseTimeTop(
                date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("httpQpiTop.json", (request, response, p) -> q.httpQpiTop(
                date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("httpAccessCountTop1Detail.json", (request, response, p) -> q.httpAccessCountTop1Detail(
                date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        // interval 为空时是时间段内的访问次数 top，否则是单位时间的请求数
        UIRule.route("httpAccessCountTop.json", (request, response, p) -> p.get("interval") == null
                ? q.httpAccessCountTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"))
                : q.httpAccessCountTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboApiTop.json", (request, response, p) -> q.dubboApiTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval")));
        UIRule.route("dubboQpiTop.json", (request, response, p) -> q.dubboQpiTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"), str(p, "interval")));
        UIRule.route("dubboAccessCountTop.json", (request, response, p) -> q.dubboAccessCountTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum")));
        UIRule.route("httpQueriesCountTop.json", (request, response, p) -> q.httpQueriesCountTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum")));
        UIRule.route("dubboQueriesCountTTop.json", (request, response, p) -> q.dubboQueriesCountTTop(date(p, "startTime"), date(p, "endTime"), num(p, "topNum")));
        UIRule.route("sqlAvgRtTop1Detail.json", (request, response, p) -> q.sqlAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval")));
        UIRule.route("httpAvgRtTop1Detail.json", (request, response, p) -> q.httpAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval")));
        UIRule.route("dubboAvgRtTop1Detail.json", (request, response, p) -> q.dubboAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), num(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval"), str(p, "type")));
        UIRule.route("search.json", (request, response, p) -> q.search(date(p, "startTime"), date(p, "endTime"), str(p, "logName"), str(p, "serverName"),
                str(p, "ip"), str(p, "logLevel"), str(p, "keyword"), num(p, "pageNum"), num(p, "pageSize"), sort(p), new HashMap<>(),
                str(p, "wid"), str(p, "employeeId"), str(p, "tenantKey")));
        UIRule.route("redisThreadPool.json", (request, response, p) -> q.redisThreadPool(date(p, "startTime"), date(p, "endTime"), str(p, "api"), str(p, "queryString"), sort(p)));
        UIRule.route("dubboThreadPool.json", (request, response, p) -> q.dubboThreadPool(date(p, "startTime"), date(p, "endTime"), str(p, "api"), str(p, "queryString"), sort(p)));

        PnResponseTimeQuerier pn = PnResponseTimeQuerier.getInstance();
        UIRule.route("searchByServer.json", (request, response, p) -> pn.searchByServer(str(p, "serverName"), date(p, "startTime"), date(p, "endTime"),
                str(p, "interval"), str(p, "api"), str(p, "field"), dbl(p, "pNum")));
        UIRule.route("queryPNByServerId.json", (request, response, p) -> pn.queryPNByServerId(str(p, "serverId"), date(p, "startTime"), date(p, "endTime"), str(p, "api")));
    }

    private static String str(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    private static Integer num(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    private static Double dbl(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : Double.valueOf(value.toString().trim());
    }

    private static Date date(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        return text.matches("\\d+") ? new Date(Long.parseLong(text)) : DateUtil.parse(text);
    }

    private static List<Double> doubles(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : JSON.parseArray(value instanceof String ? (String) value : JSON.toJSONString(value), Double.class);
    }

    private static SortOrder sort(Map<String, Object> params) {
        return "asc".equalsIgnoreCase(str(params, "sort")) ? SortOrder.ASC : SortOrder.DESC;
    }
}
