package weaver.monitor.rule.common.elk;

import cn.hutool.core.map.MapUtil;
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
                date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboProviderAverageResponseTimeTop.json", (request, response, p) -> q.dubboProviderAverageResponseTimeTop(
                date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboConsumerAverageResponseTimeTop.json", (request, response, p) -> q.dubboConsumerAverageResponseTimeTop(
                date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("httpQpiTop.json", (request, response, p) -> q.httpQpiTop(
                date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("httpAccessCountTop1Detail.json", (request, response, p) -> q.httpAccessCountTop1Detail(
                date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        // interval 为空时是时间段内的访问次数 top，否则是单位时间的请求数
        UIRule.route("httpAccessCountTop.json", (request, response, p) -> p.get("interval") == null
                ? q.httpAccessCountTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"))
                : q.httpAccessCountTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime")));
        UIRule.route("dubboApiTop.json", (request, response, p) -> q.dubboApiTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval")));
        UIRule.route("dubboQpiTop.json", (request, response, p) -> q.dubboQpiTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"), MapUtil.getStr(p, "interval")));
        UIRule.route("dubboAccessCountTop.json", (request, response, p) -> q.dubboAccessCountTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum")));
        UIRule.route("httpQueriesCountTop.json", (request, response, p) -> q.httpQueriesCountTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum")));
        UIRule.route("dubboQueriesCountTTop.json", (request, response, p) -> q.dubboQueriesCountTTop(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum")));
        UIRule.route("sqlAvgRtTop1Detail.json", (request, response, p) -> q.sqlAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval")));
        UIRule.route("httpAvgRtTop1Detail.json", (request, response, p) -> q.httpAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval")));
        UIRule.route("dubboAvgRtTop1Detail.json", (request, response, p) -> q.dubboAvgRtTop1Detail(date(p, "startTime"), date(p, "endTime"), MapUtil.getInt(p, "topNum"),
                dbl(p, "interval"), date(p, "judgmentsStartTime"), date(p, "judgmentsEndTime"), doubles(p, "codeAggregationInterval"), MapUtil.getStr(p, "type")));
        UIRule.route("search.json", (request, response, p) -> q.search(date(p, "startTime"), date(p, "endTime"), MapUtil.getStr(p, "logName"), MapUtil.getStr(p, "serverName"),
                MapUtil.getStr(p, "ip"), MapUtil.getStr(p, "logLevel"), MapUtil.getStr(p, "keyword"), MapUtil.getInt(p, "pageNum"), MapUtil.getInt(p, "pageSize"), sort(p), new HashMap<>(),
                MapUtil.getStr(p, "wid"), MapUtil.getStr(p, "employeeId"), MapUtil.getStr(p, "tenantKey")));
        UIRule.route("redisThreadPool.json", (request, response, p) -> q.redisThreadPool(date(p, "startTime"), date(p, "endTime"), MapUtil.getStr(p, "api"), MapUtil.getStr(p, "queryString"), sort(p)));
        UIRule.route("dubboThreadPool.json", (request, response, p) -> q.dubboThreadPool(date(p, "startTime"), date(p, "endTime"), MapUtil.getStr(p, "api"), MapUtil.getStr(p, "queryString"), sort(p)));

        PnResponseTimeQuerier pn = PnResponseTimeQuerier.getInstance();
        UIRule.route("searchByServer.json", (request, response, p) -> pn.searchByServer(MapUtil.getStr(p, "serverName"), date(p, "startTime"), date(p, "endTime"),
                MapUtil.getStr(p, "interval"), MapUtil.getStr(p, "api"), MapUtil.getStr(p, "field"), dbl(p, "pNum")));
        UIRule.route("queryPNByServerId.json", (request, response, p) -> pn.queryPNByServerId(MapUtil.getStr(p, "serverId"), date(p, "startTime"), date(p, "endTime"), MapUtil.getStr(p, "api")));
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
        return "asc".equalsIgnoreCase(MapUtil.getStr(params, "sort")) ? SortOrder.ASC : SortOrder.DESC;
    }
}
