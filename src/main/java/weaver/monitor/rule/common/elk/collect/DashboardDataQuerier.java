/*
 * Runs Elasticsearch searches over log indexes and reshapes their aggregations into per-server
 * lists and maps, usually an "xset" axis plus a "data" series. It also offers a paged log search
 * and two thread-pool series parsed from log messages. Each method resolves target indexes from an
 * api prefix and a time window through inherited helpers, filters by an inclusive time range and
 * an optional query string, and groups by a scripted key joining app_name and ip that is split
 * back into serverName and ip. Many public methods run in two steps: a top-N search over a
 * judgment window yields an OR-joined query string, then a detail aggregation over the display
 * window is limited to it. Every search borrows a client from ElasticSearchPoolUtil and hands it
 * back in a finally block, and the two static formatters are shared across threads behind their
 * own locks.
 */
package weaver.monitor.rule.common.elk.collect;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedHistogram;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.ParsedMin;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.util.CollectionUtils;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.model.MonitorResponseCode;
import weaver.monitor.rule.common.elk.entity.LogResultEntity;
import weaver.monitor.rule.common.ui.bean.PageBean;
import weaver.monitor.rule.common.ui.util.PageUtil;

/**
 * Only one instance is exposed, through getInstance. The logger, getTargetIndex, getSqlTargetIndex
 * and getTargetIndexList used below are not declared here and so come from BaseQuerier.
 */
public class DashboardDataQuerier extends BaseQuerier {

    /**
     * Holder class: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that creation happen once even under concurrent first calls.
     */
    private static final class ElasticsearchServiceHolder {
        private static final DashboardDataQuerier ELASTICSEARCH_SERVICE = new DashboardDataQuerier();
    }

    /**
     * Returns the same instance on every call. The methods keep no per-call state in fields, so
     * sharing it across callers involves only the two locked static formatters below.
     */
    public static DashboardDataQuerier getInstance() {
        return ElasticsearchServiceHolder.ELASTICSEARCH_SERVICE;
    }

    /**
     * Shared formatter for chart labels; it keeps only hour, minute and second, so the label
     * carries no date. SimpleDateFormat is not thread-safe, so it is reached only through
     * formatTime.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
    /**
     * Two-decimal formatter used for bucket percentages: 0.25 formats as "0.25" and 1 as "1.00",
     * the "0" before the point forcing at least one integer digit. DecimalFormat is not
     * thread-safe, so it is reached only through formatDecimal.
     */
    private final static DecimalFormat DF = new DecimalFormat("######0.00");

    /**
     * Locks the shared formatter so concurrent queries cannot interleave inside it. Callers pass
     * epoch milliseconds as a Long, which DateFormat.format(Object) accepts as a Number.
     */
    private static String formatTime(Object time) {
        synchronized (formatter) {
            return formatter.format(time);
        }
    }

    /**
     * Same locking for the shared decimal formatter. aggregateByCusDDocCountTop parses the
     * returned string back to a double, so the rounding to two places carries into the stored
     * percentage.
     */
    private static String formatDecimal(double value) {
        synchronized (DF) {
            return DF.format(value);
        }
    }

    /**
     * 获取topN的被调用服务提供者列表
     */
    public String searchAvgResponseTimeTopNServer(Date startTime, Date endTime, int topNum, String api, String queryString, String timeField) {
        //获取筛选日志索引
        List<String> targetIndexList = new ArrayList<>();
        // The SQL log prefix routes to getSqlTargetIndex and every other api to getTargetIndex;
        // sqlAvgRtTop1Detail relies on this to run its top-1 step against the SQL indexes. The
        // result is an OR-joined filter such as "(app_name:orders AND ip:h1) OR (app_name:pay AND
        // ip:h2)" listing the topNum pairs with the highest average of timeField, or null when
        // nothing matches or the search fails.
        if (!api.contains("filebeat-sys-sql-")) {
            targetIndexList = getTargetIndex(api, startTime, endTime);
        } else {
            targetIndexList = getSqlTargetIndex(api, startTime, endTime);
        }
        long start = startTime.getTime();
        long end = endTime.getTime();
        // Both bounds are inclusive and given as epoch milliseconds, so format("epoch_millis")
        // tells Elasticsearch how to read them. The range here always targets @timestamp, whatever
        // timeField names.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // A blank or null queryString adds no text filter, so only the time range limits the
        // documents. Filter context means the clauses do not score.
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        // Zero hits are requested because only the aggregation is read; the 5-second timeout
        // bounds the search on the cluster side.
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        // Buckets are keyed by a script that concatenates both fields per document, giving keys
        // like "app-name:[orders]ip:[h1]", so one bucket stands for one app_name and ip pair.
        // Ordering by the avg sub-aggregation descending keeps the topNum slowest pairs; the order
        // path must match the name of the sub-aggregation added next.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AvgResponseTimeTop").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .order(BucketOrder.aggregation("avg_responseTime", false));
        aggregationBuilder.subAggregation(AggregationBuilders.avg("avg_responseTime").field(timeField));
        searchSourceBuilder.aggregation(aggregationBuilder);
        // A null index list ends the call before a client is borrowed, so nothing has to be handed
        // back to the pool.
        if (targetIndexList == null) {
            return null;
        }
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            // The client is borrowed inside the try so the finally block hands it back on every
            // path out, including the early null returns.
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // Any shard failure discards the whole response and yields null, even if other shards
            // answered.
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("AvgResponseTimeTop");
            // The scripted terms come back as string terms, which is why this cast is used for
            // every key read below.
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            // No buckets means no pair had documents in the range; that is reported as null rather
            // than an empty string.
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            StringBuilder rsBuilder = new StringBuilder();
            for (int i = 0; i < buckets.size(); i++) {
                Terms.Bucket bucket = buckets.get(i);
                String key = bucket.getKeyAsString();
                // The key is cut at the two markers and the list brackets removed:
                // "app-name:[orders]ip:[h1]" gives serverName "orders" and ip "h1". A key without
                // either marker throws here, and the catch below turns that into a null result.
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                // The last clause closes without a trailing OR. Callers pass the string on as the
                // query string of the next search, so that search matches only these pairs.
                rsBuilder.append("(app_name:").append(serverName).append(" AND ip:").append(ip).append(i == buckets.size() - 1 ? ")" : ") OR ");
            }
            return rsBuilder.toString();
        } catch (Throwable e) {
            logger.error("es\u67e5\u8be2\u9519\u8bef", e);
            return null;
        } finally {
            // Runs on every exit, including when getClient itself threw and esClient is still
            // null.
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 获取topN的被调用服务提供者列表
     */
    public List<Map<String, Object>> searchAvgResponseTimeTopN(Date startTime, Date endTime, int topNum, String api, String queryString, String timeField) {
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        // Same pair selection as searchAvgResponseTimeTopNServer, but indexes always come from
        // getTargetIndex and the numbers are kept. The result has one map per app_name and ip pair
        // with its average, minimum and maximum of timeField, in descending order of average. Null
        // means no bucket, a shard failure or an error.
        long start = startTime.getTime();
        long end = endTime.getTime();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AvgResponseTimeTop").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .order(BucketOrder.aggregation("avg_responseTime", false));
        // Minimum and maximum are computed over the same field as the ordering average, so the
        // three figures describe one distribution per pair.
        aggregationBuilder.subAggregation(AggregationBuilders.avg("avg_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.min("min_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.max("max_responseTime").field(timeField));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("AvgResponseTimeTop");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> rs = new ArrayList<>();
            for (int i = 0; i < buckets.size(); i++) {
                Terms.Bucket bucket = buckets.get(i);
                Map<String, Object> rsMap = new HashMap<>();
                String key = bucket.getKeyAsString();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                Map<String, Aggregation> aggs = bucket.getAggregations().getAsMap();
                // Each metric is looked up by the name it was registered under and cast to its
                // parsed type. Renaming a sub-aggregation above without changing these lookups
                // yields a null here, and the NullPointerException on getValue ends in the catch
                // with a null result.
                rsMap.put("avg_responseTime", ((ParsedAvg) aggs.get("avg_responseTime")).getValue());
                rsMap.put("min_responseTime", ((ParsedMin) aggs.get("min_responseTime")).getValue());
                rsMap.put("max_responseTime", ((ParsedMax) aggs.get("max_responseTime")).getValue());
                rsMap.put("serverName", serverName);
                rsMap.put("ip", ip);
                rs.add(rsMap);
            }
            return rs;
        } catch (Throwable e) {
            logger.error("es\u67e5\u8be2\u9519\u8bef", e);
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 获取请求数topN的服务列表
     */
    public String searchHttpApiTopNServer(Date startTime, Date endTime, int topNum, String api, String queryString, String timeField, String timeFormat) {
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        // Range bounds are either epoch milliseconds or strings in timeFormat; the range below
        // sets the same format so Elasticsearch parses the strings with the pattern they were
        // written in. With "yyyy-MM-dd HH:mm:ss" both dates become text of that shape, written in
        // the JVM's default time zone.
        Object start;
        Object end;
        if ("epoch_millis".equals(timeFormat)) {
            start = startTime.getTime();
            end = endTime.getTime();
        } else {
            // A new SimpleDateFormat per call keeps this non-thread-safe formatter out of shared
            // state.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
            start = simpleDateFormat.format(startTime);
            end = simpleDateFormat.format(endTime);
        }
        // Unlike searchAvgResponseTimeTopNServer, the range applies to the given timeField, so a
        // field such as requestTs can be filtered with its own pattern.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(timeField);
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format(timeFormat);
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        // The aggregation name is the same as in the average-based search, but here buckets are
        // ordered by document count descending, so the filter lists the topNum busiest app_name
        // and ip pairs.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AvgResponseTimeTop").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .order(BucketOrder.count(false));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("AvgResponseTimeTop");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            // Builds the same OR-joined filter as searchAvgResponseTimeTopNServer.
            // httpAccessCountTop1Detail depends on each clause starting with "(app_name:" followed
            // by the name and a space.
            StringBuilder rsBuilder = new StringBuilder();
            for (int i = 0; i < buckets.size(); i++) {
                Terms.Bucket bucket = buckets.get(i);
                String key = bucket.getKeyAsString();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                rsBuilder.append("(app_name:").append(serverName).append(" AND ip:").append(ip).append(i == buckets.size() - 1 ? ")" : ") OR ");
            }
            return rsBuilder.toString();
        } catch (Throwable e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 接口按时间间隔的平均响应时间
     */
    public Map<String, Object> averageResponseTimeTop(Date startTime, Date endTime, String interval, int topNum, String api, String queryString, String timeField) {
        // The result holds two entries. "xset" holds the sorted labels of every interval that had
        // a finite average for any pair. "data" holds one map per pair with its count, its overall
        // metrics and an "interval_avg_time" map from label to that interval's average.
        Map<String, Object> rs = new HashMap<>();
        // Shared across all pairs, so the axis is the union of their interval start times. They
        // are kept as milliseconds so they can be sorted before formatting.
        Set<Long> xSet = new HashSet<>();
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        long start = startTime.getTime();
        long end = endTime.getTime();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        // The top-N pairs are chosen by average timeField within this call's own window and query
        // string. The wrapper methods narrow that query string beforehand to the pairs picked over
        // a judgment window.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AvgResponseTimeTop").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .order(BucketOrder.aggregation("avg_responseTime", false));
        aggregationBuilder.subAggregation(AggregationBuilders.avg("avg_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.min("min_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.max("max_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.dateHistogram("interval_data")
                        .fixedInterval(new DateHistogramInterval(interval)).field("@timestamp")
                        .format("epoch_millis").
                                subAggregation(AggregationBuilders.avg("avg_time_interval").field(timeField)));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("AvgResponseTimeTop");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> rsList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                String key = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                Map<String, Aggregation> ipAggMap = bucket.getAggregations().getAsMap();
                ParsedAvg parsedAvg = (ParsedAvg) ipAggMap.get("avg_responseTime");
                ParsedMin parsedMin = (ParsedMin) ipAggMap.get("min_responseTime");
                ParsedMax parsedMax = (ParsedMax) ipAggMap.get("max_responseTime");
                ParsedDateHistogram parsedDateHistogram = (ParsedDateHistogram) ipAggMap.get("interval_data");
                List<? extends Histogram.Bucket> dateHistogramBuckets = parsedDateHistogram.getBuckets();
                // An empty histogram for any one pair aborts the whole result with null, not just
                // that pair.
                if (dateHistogramBuckets == null || dateHistogramBuckets.isEmpty()) {
                    return null;
                }
                Map<String, Object> interval_avg_time = new HashMap<>();
                for (Histogram.Bucket histogramBucket : dateHistogramBuckets
                ) {
                    Map<String, Aggregation> histogramAggMap = histogramBucket.getAggregations().getAsMap();
                    ParsedAvg intervalParsedAvg = (ParsedAvg) histogramAggMap.get("avg_time_interval");
                    Long time = Long.parseLong(histogramBucket.getKeyAsString());
                    // Intervals whose average is infinite are skipped, so they add neither a point
                    // to this pair nor a label to the shared axis.
                    if (new Double(intervalParsedAvg.getValue()).isInfinite()) {
                        continue;
                    }
                    xSet.add(time);
                    // Keyed by the HH:mm:ss label so the series lines up with the strings in xset.
                    interval_avg_time.put(formatTime(time), intervalParsedAvg.getValue());
                }
                Map<String, Object> top = new HashMap<>();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                top.put("serverName", serverName);
                top.put("ip", ip);
                top.put("count", count);
                // A pair with no documents gets 0 as its average and no minimum or maximum keys,
                // so readers of this map must allow for those keys to be missing.
                if(count == 0) {
                    top.put("avg_responseTime", 0);
                } else {
                    top.put("avg_responseTime", parsedAvg.getValue());
                    top.put("min_responseTime", parsedMin.getValue());
                    top.put("max_responseTime", parsedMax.getValue());
                }
                top.put("interval_avg_time", interval_avg_time);
                rsList.add(top);
            }
            // Sorting the millisecond values before formatting keeps xset in time order; sorting
            // the formatted strings would order by clock time alone.
            List<Long> tmp = new ArrayList<>(xSet);
            Collections.sort(tmp, Long::compareTo);
            List<String> xList = new ArrayList<>();
            for (Long t : tmp) {
                xList.add(formatTime(t));
            }
            rs.put("xset", xList);
            rs.put("data", rsList);
            return rs;
        } catch (Throwable e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            throw new BaseException(MonitorResponseCode.ES_ERROR.getCode(), MonitorResponseCode.ES_ERROR.getMessage(), "李四");
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 慢sql
     */
    public Map<String, Object> averageSqlTimeTop(Date startTime, Date endTime, String interval, int topNum, String api, String queryString, String timeField) {
        // Same shape as averageResponseTimeTop, with "xset" plus "data", with three differences.
        // Indexes come from getSqlTargetIndex whatever api is. Each pair carries only
        // "avg_sqlTime" besides count. Failures return null instead of throwing.
        Map<String, Object> rs = new HashMap<>();
        //获取筛选日志索引
        List<String> targetIndexList = getSqlTargetIndex(api, startTime, endTime);
        Set<Long> xSet = new HashSet<>();
        long start = startTime.getTime();
        long end = endTime.getTime();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("AvgResponseTimeTop").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .order(BucketOrder.aggregation("avg_responseTime", false));
        // Only the average is aggregated, both for ordering the pairs and per interval, so there
        // are no minimum or maximum figures to read.
        aggregationBuilder.subAggregation(AggregationBuilders.avg("avg_responseTime").field(timeField))
                .subAggregation(AggregationBuilders.dateHistogram("interval_data")
                        .fixedInterval(new DateHistogramInterval(interval)).field("@timestamp")
                        .format("epoch_millis").
                                subAggregation(AggregationBuilders.avg("avg_time_interval").field(timeField)));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("AvgResponseTimeTop");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> rsList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                String key = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                Map<String, Aggregation> ipAggMap = bucket.getAggregations().getAsMap();
                ParsedAvg parsedAvg = (ParsedAvg) ipAggMap.get("avg_responseTime");
                ParsedDateHistogram parsedDateHistogram = (ParsedDateHistogram) ipAggMap.get("interval_data");
                List<? extends Histogram.Bucket> dateHistogramBuckets = parsedDateHistogram.getBuckets();
                // As in averageResponseTimeTop, a single pair with an empty histogram makes the
                // method return null.
                if (dateHistogramBuckets == null || dateHistogramBuckets.isEmpty()) {
                    return null;
                }
                Map<String, Object> interval_avg_time = new HashMap<>();
                for (Histogram.Bucket histogramBucket : dateHistogramBuckets
                ) {
                    Map<String, Aggregation> histogramAggMap = histogramBucket.getAggregations().getAsMap();
                    ParsedAvg intervalParsedAvg = (ParsedAvg) histogramAggMap.get("avg_time_interval");
                    Long time = Long.parseLong(histogramBucket.getKeyAsString());
                    if (new Double(intervalParsedAvg.getValue()).isInfinite()) {
                        continue;
                    }
                    xSet.add(time);
                    interval_avg_time.put(formatTime(time), intervalParsedAvg.getValue());
                }
                Map<String, Object> top = new HashMap<>();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                top.put("serverName", serverName);
                top.put("ip", ip);
                top.put("count", count);
                if(count == 0) {
                    top.put("avg_sqlTime", 0);
                } else {
                    top.put("avg_sqlTime", parsedAvg.getValue());
                }
                top.put("interval_avg_time", interval_avg_time);
                rsList.add(top);
            }
            List<Long> tmp = new ArrayList<>(xSet);
            Collections.sort(tmp, Long::compareTo);
            List<String> xList = new ArrayList<>();
            for (Long t : tmp) {
                xList.add(formatTime(t));
            }
            rs.put("xset", xList);
            rs.put("data", rsList);
            return rs;
        } catch (Throwable e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            // Errors are logged and turned into null here, not rethrown.
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 慢sql top1明细
     */
    public Map<String, Object> sqlAvgRtTop1Detail(Date startTime, Date endTime, int topNum, Double interval, Date judgmentsStartTime, Date judgmentsEndTime, List<Double> codeAggregationInterval) {
        // Runs in two steps. First, the single pair with the highest average sqlTime over the
        // judgment window becomes a filter. Then aggregateByCusDDocCountTop spreads that pair's
        // sqlTime values over the display window into the ranges in codeAggregationInterval. The
        // SQL prefix makes both steps use getSqlTargetIndex.
        String api = "filebeat-sys-sql-";
        String timeField = "@timestamp";
        String timeFormat = "epoch_millis";
        // A null result here, from no data or an error, reaches the next step as a null
        // queryString and adds no filter. The breakdown then covers the topNum busiest pairs
        // instead of the top-1 pair.
        String queryString = searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, 1, api, null, "sqlTime");
        return aggregateByCusDDocCountTop(startTime, endTime, "sqlTime", interval, topNum, api, queryString, timeField, timeFormat, codeAggregationInterval);
    }

    /**
     * 平均响应时间 TOP
     */
    public Map<String, Object> httpAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        // Picks topNum pairs by average responseTime over the judgment window, then charts their
        // per-interval averages over the display window; the same topNum limits both steps.
        String api = "filebeat-sys-http-";
        String timeField = "responseTime";
        String queryString = searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, topNum, api, null, timeField);
        logger.info("httpAverageResponseTimeTop--queryString->{}", queryString);
        return averageResponseTimeTop(startTime, endTime, interval, topNum, api, queryString, timeField);
    }

    /**
     * The type selects the log_class clause: "provider" gives "log_class:sys.provider.log". That
     * clause limits both the top-N step and the chart step. The top-N filter is wrapped in
     * parentheses so its OR clauses group before the AND, as in "((app_name:a AND ip:h1) OR
     * (app_name:b AND ip:h2)) AND log_class:sys.provider.log".
     */
    public Map<String, Object> dubboAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime, String type) {
        String api = "filebeat-sys-dubbo-";
        String timeField = "time";
        String queryString = searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, topNum, api, "log_class:sys."+type+".log", timeField);
        return averageResponseTimeTop(startTime, endTime, interval, topNum, api, "("+queryString + ") AND log_class:sys."+type+".log", timeField);
    }

    /**
     * dubbo服务端平均相应时间
     */
    public Map<String, Object> dubboProviderAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        return dubboAverageResponseTimeTop(startTime, endTime, topNum, interval, judgmentsStartTime, judgmentsEndTime, "provider");
    }

    /**
     * dubbo消费端平均相应时间
     */
    public Map<String, Object> dubboConsumerAverageResponseTimeTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        return dubboAverageResponseTimeTop(startTime, endTime, topNum, interval, judgmentsStartTime, judgmentsEndTime, "consumer");
    }

    /**
     * Runs in two steps over the indexes for this api prefix. First, the pair with the highest
     * average "time" over the judgment window, within the log_class for type, is picked. Then its
     * "time" values over the display window are split into the ranges of codeAggregationInterval.
     */
    public Map<String, Object> dubboAvgRtTop1Detail(Date startTime, Date endTime, int topNum, Double interval, Date judgmentsStartTime, Date judgmentsEndTime, List<Double> codeAggregationInterval, String type) {
        String api = "filebeat-sys-dubbo-";
        String timeField = "@timestamp";
        String timeFormat = "epoch_millis";
        String logClass = "log_class:sys." + type + ".log";
        String queryString = searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, 1, api, logClass, "time");
        // When the first step yields a blank filter, only the log_class clause is kept, so the
        // query string never holds an empty parenthesized group.
        return aggregateByCusDDocCountTop(startTime, endTime, "time", interval, topNum, api, StringUtils.isNotBlank(queryString) ? "("+queryString+") AND "+logClass : logClass, timeField, timeFormat, codeAggregationInterval);
    }

    /**
     * 聚合数量TOP
     */
    public List<Map<String, Object>> aggregateDocCountTop(Date startTime, Date endTime, int topNum, String api,
                                                          String queryString, String timeField, String timeFormat) {
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        // Returns one map per app_name and ip pair with its document count, busiest first, at most
        // topNum entries. timeFormat decides whether the range bounds are epoch milliseconds or
        // formatted strings, as in searchHttpApiTopNServer.
        Object start = null;
        Object end = null;
        if ("epoch_millis".equals(timeFormat)) {
            start = startTime.getTime();
            end = endTime.getTime();
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
            start = simpleDateFormat.format(startTime);
            end = simpleDateFormat.format(endTime);
        }
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(timeField);
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format(timeFormat);
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        // minDocCount(0) lets pairs with no matching documents appear with count 0; unlike the
        // interval methods, this one keeps them in the list.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("server").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .minDocCount(0)
                .order(BucketOrder.count(false));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("server");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> qpiTopList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                String key = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                Map<String, Object> top = new HashMap<>();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                top.put("serverName", serverName);
                top.put("ip", ip);
                top.put("count", count);
                qpiTopList.add(top);
            }
            return qpiTopList;
        } catch (Exception e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 按时间间隔聚合请求数TOP
     */
    public Map<String, Object> aggregateByTimeIntervalDocCountTop(Date startTime, Date endTime, String interval, int topNum, String api,
                                                                  String queryString, String timeField, String timeFormat) {
        // The result holds two entries. "xset" holds sorted HH:mm:ss labels for every interval
        // seen. "data" holds one map per pair with documents, giving its total count and "qpi", an
        // ordered list of single-entry maps from interval label to document count.
        Map<String, Object> rs = new HashMap<>();
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        Set<Long> xSet = new HashSet<>();
        Object start = null;
        Object end = null;
        if ("epoch_millis".equals(timeFormat)) {
            start = startTime.getTime();
            end = endTime.getTime();
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
            start = simpleDateFormat.format(startTime);
            end = simpleDateFormat.format(endTime);
        }
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(timeField);
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format(timeFormat);
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        // Pairs are ranked by document count within this window. Each gets a date histogram on
        // timeField whose bucket keys are written in timeFormat.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("server").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .minDocCount(0)
                .order(BucketOrder.count(false))
                .subAggregation(AggregationBuilders.dateHistogram("queriesPerIntervalTop")
                        .fixedInterval(new DateHistogramInterval(interval))
                        .field(timeField)
                        .minDocCount(0)
                        .format(timeFormat));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("server");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> qpiTopList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                String key = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                // Zero-count pairs, which the terms minDocCount(0) allows, are dropped from data.
                if (count == 0) {
                    continue;
                }
                Map<String, Aggregation> ipAggMap = bucket.getAggregations().getAsMap();
                Aggregation serverAgg = ipAggMap.get("queriesPerIntervalTop");
                ParsedDateHistogram serverParsedStringTerms = (ParsedDateHistogram) serverAgg;
                List<? extends Histogram.Bucket> serverBuckets = serverParsedStringTerms.getBuckets();
                if (serverBuckets == null || serverBuckets.isEmpty()) {
                    continue;
                }
                List<Map<String, Object>> qpiList = new ArrayList<>();
                for (Histogram.Bucket serverBucket : serverBuckets
                ) {
                    Map<String, Object> qpi = new HashMap<>();
                    // With epoch_millis the key is a millisecond string. With a pattern such as
                    // "yyyy-MM-dd HH:mm:ss", parseLong throws and the key is re-read with that
                    // pattern in the handler below.
                    try {
                        Long time = Long.parseLong(serverBucket.getKeyAsString());
                        xSet.add(time);
                        qpi.put(formatTime(time), serverBucket.getDocCount());
                    } catch (NumberFormatException e) {
                        // bucket key is not epoch millis, parse it with the given time format
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
                        // If the key fits neither form, the ParseException reaches the outer catch
                        // and the whole method returns null.
                        Long time = simpleDateFormat.parse(serverBucket.getKeyAsString()).getTime();
                        xSet.add(time);
                        qpi.put(formatTime(time), serverBucket.getDocCount());
                    }

                    // One map per interval keeps the histogram's time order in the list, which a
                    // single HashMap would not preserve.
                    qpiList.add(qpi);
                }
                Map<String, Object> top = new HashMap<>();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                top.put("serverName", serverName);
                top.put("ip", ip);
                top.put("count", count);
                top.put("qpi", qpiList);
                qpiTopList.add(top);
            }
            // Sorting milliseconds before formatting keeps the shared axis in time order across
            // all pairs.
            List<Long> tmp = new ArrayList<>(xSet);
            Collections.sort(tmp, Long::compareTo);
            List<String> xList = new ArrayList<>();
            for (Long t : tmp) {
                xList.add(formatTime(t));
            }
            rs.put("xset", xList);
            rs.put("data", qpiTopList);
            return rs;
        } catch (Exception e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * 按自定义区间聚合数量TOP
     */
    public Map<String, Object> aggregateByCusDDocCountTop(Date startTime, Date endTime, String intervalField, Double interval, int topNum, String api,
                                                          String queryString, String timeField, String timeFormat, List<Double> codeAggregationInterval) {
        // The result holds only "data": one map per pair with documents, giving its count and
        // "qpi", a map from range label to doc_count and percentage of that pair's documents.
        // intervalField values are first grouped by a numeric histogram of width interval. Each
        // histogram bucket is then folded into one range from codeAggregationInterval.
        Map<String, Object> rs = new HashMap<>();
        //获取筛选日志索引
        List<String> targetIndexList;
        // The SQL prefix selects getSqlTargetIndex, as in searchAvgResponseTimeTopNServer, so the
        // top-1 filter and this breakdown read the same indexes.
        if (!api.contains("filebeat-sys-sql-")) {
            targetIndexList = getTargetIndex(api, startTime, endTime);
        } else {
            targetIndexList = getSqlTargetIndex(api, startTime, endTime);
        }
        Object start = null;
        Object end = null;
        if ("epoch_millis".equals(timeFormat)) {
            start = startTime.getTime();
            end = endTime.getTime();
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
            start = simpleDateFormat.format(startTime);
            end = simpleDateFormat.format(endTime);
        }
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder(timeField);
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format(timeFormat);
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(0);
        searchSourceBuilder.timeout(new TimeValue(5, TimeUnit.SECONDS));

        AggregationBuilder aggregationBuilder = AggregationBuilders.terms("server").script(new Script("'app-name:'+doc['app_name'] +'ip:'+doc['ip']")).size(topNum)
                .minDocCount(0)
                .order(BucketOrder.count(false))
                .subAggregation(AggregationBuilders.histogram("queriesPerIntervalTop")
                        .field(intervalField)
                        .interval(interval)
                        .minDocCount(1));
        searchSourceBuilder.aggregation(aggregationBuilder);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return null;
            }
            Map<String, Aggregation> aggMap = aggregations.getAsMap();
            Aggregation agg = aggMap.get("server");
            ParsedStringTerms parsedStringTerms = (ParsedStringTerms) agg;
            List<? extends Terms.Bucket> buckets = parsedStringTerms.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return null;
            }
            List<Map<String, Object>> qpiTopList = new ArrayList<>();
            for (Terms.Bucket bucket : buckets) {
                String key = bucket.getKeyAsString();
                long count = bucket.getDocCount();
                // Pairs with no documents are skipped, which also keeps count nonzero for the
                // percentage division below.
                if (count == 0) {
                    continue;
                }
                Map<String, Aggregation> ipAggMap = bucket.getAggregations().getAsMap();
                Aggregation serverAgg = ipAggMap.get("queriesPerIntervalTop");
                ParsedHistogram serverParsedStringTerms = (ParsedHistogram) serverAgg;
                List<? extends Histogram.Bucket> serverBuckets = serverParsedStringTerms.getBuckets();
                if (serverBuckets == null || serverBuckets.isEmpty()) {
                    continue;
                }
                // Keyed by range label, so every slice that maps to the same range adds to one
                // doc_count.
                Map<String, Map<String, Object>> qpiList = new HashMap<>();
                for (Histogram.Bucket serverBucket : serverBuckets
                ) {
                    Map<String, Object> rsMap = new HashMap<>();
                    // The range test expects codeAggregationInterval to be ascending; then each
                    // key lands in exactly one range. With [100.0, 500.0], key 50 goes to
                    // "0~100.0" and key 300 to "100.0~500.0". Key 800 goes to the label built from
                    // 500.0 and a fixed suffix.
                    for (int i = 0; i < codeAggregationInterval.size(); i++) {
                        Double cai = codeAggregationInterval.get(i);
                        rsMap = new HashMap<>();
                        // The first threshold collects every key at or below it, zero and negative
                        // keys included, under "0~" plus the threshold.
                        if ((Double) serverBucket.getKey() <= cai && i == 0) {
                            Long doc_count = 0L;
                            if (qpiList.containsKey("0~" + cai)) {
                                rsMap = qpiList.get("0~" + cai);
                                doc_count = (Long) rsMap.get("doc_count");
                            }
                            doc_count += serverBucket.getDocCount();
                            rsMap.put("doc_count", doc_count);
                            // The percentage is recomputed on each addition from the running
                            // doc_count and the pair's total, so the stored value covers all
                            // slices added so far. Example: doc_count 2 of count 8 gives 0.25,
                            // formatted "0.25", then 25.0 and the string "25.0%".
                            rsMap.put("percentage", Double.parseDouble(formatDecimal((double) doc_count / count)) * 100 + "%");
                            qpiList.put("0~" + cai, rsMap);
                        } else if ((Double) serverBucket.getKey() <= cai && (Double) serverBucket.getKey() > codeAggregationInterval.get(i - 1)) {
                            Double startD = codeAggregationInterval.get(i - 1);
                            Long doc_count = 0L;
                            if (qpiList.containsKey(startD + "~" + cai)) {
                                rsMap = qpiList.get(startD + "~" + cai);
                                doc_count = (Long) rsMap.get("doc_count");
                            }
                            doc_count += serverBucket.getDocCount();
                            rsMap.put("doc_count", doc_count);
                            rsMap.put("percentage", Double.parseDouble(formatDecimal((double) doc_count / count)) * 100 + "%");
                            qpiList.put(startD + "~" + cai, rsMap);
                        } else if ((Double) serverBucket.getKey() > cai && i == codeAggregationInterval.size() - 1) {
                            Long doc_count = 0L;
                            if (qpiList.containsKey(cai + "\u4ee5\u4e0a")) {
                                rsMap = qpiList.get(cai + "\u4ee5\u4e0a");
                                doc_count = (Long) rsMap.get("doc_count");
                            }
                            doc_count += serverBucket.getDocCount();
                            rsMap.put("doc_count", doc_count);
                            rsMap.put("percentage", Double.parseDouble(formatDecimal((double) doc_count / count)) * 100 + "%");
                            qpiList.put(cai + "\u4ee5\u4e0a", rsMap);
                        }
                    }
                }
                Map<String, Object> top = new HashMap<>();
                String serverName = key.split("app-name:")[1].split("ip:")[0].replace("[", "").replace("]", "");
                String ip = key.split("app-name:")[1].split("ip:")[1].replace("[", "").replace("]", "");
                top.put("serverName", serverName);
                top.put("ip", ip);
                top.put("count", count);
                top.put("qpi", qpiList);
                qpiTopList.add(top);
            }
            // No axis list is produced here; the range labels are the keys of each qpi map.
            rs.put("data", qpiTopList);
            return rs;
        } catch (Exception e) {
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
            return null;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * dubbo单位时间请求数
     */
    public Map<String, Object> dubboApiTop(Date startTime, Date endTime, int topNum, String interval) {
        // Counts per interval for the topNum busiest pairs with no query-string filter, bucketed
        // on requestTs read with the "yyyy-MM-dd HH:mm:ss" pattern.
        return aggregateByTimeIntervalDocCountTop(startTime, endTime, interval, topNum, "filebeat-sys-dubbo-",
                null, "requestTs", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Qps Top
     */
    public Map<String, Object> httpQpiTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        // Picks topNum pairs by document count over the judgment window, then counts their
        // documents per interval of @timestamp over the display window.
        String api = "filebeat-sys-http-";
        String timeField = "@timestamp";
        String timeFormat = "epoch_millis";
        String queryString = searchHttpApiTopNServer(judgmentsStartTime, judgmentsEndTime, topNum, api, null, timeField, timeFormat);
        return aggregateByTimeIntervalDocCountTop(startTime, endTime, interval, topNum, api, queryString, timeField, timeFormat);
    }

    /**
     * dubbo单位时间请求数
     */
    public Map<String, Object> dubboQpiTop(Date startTime, Date endTime, int topNum, String interval) {
        // Same as dubboApiTop but bucketed on @timestamp in epoch milliseconds, so interval keys
        // parse directly as numbers.
        return aggregateByTimeIntervalDocCountTop(startTime, endTime, interval, topNum, "filebeat-sys-dubbo-",
                null, "@timestamp", "epoch_millis");
    }

    /**
     * http单位时间定义域访问次数top
     */
    public List<Map<String, Object>> httpAccessCountTop(Date startTime, Date endTime, int topNum) {
        // This overload returns a flat busiest-pairs list ranked on requestTs within the window,
        // with no interval breakdown.
        return aggregateDocCountTop(startTime, endTime, topNum, "filebeat-sys-http-",
                null, "requestTs", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * http单位时间请求数
     */
    public Map<String, Object> httpAccessCountTop(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        // Same two-step flow as httpQpiTop, but both the top-N step and the interval counts use
        // requestTs and its "yyyy-MM-dd HH:mm:ss" pattern.
        String api = "filebeat-sys-http-";
        String timeField = "requestTs";
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        String queryString = searchHttpApiTopNServer(judgmentsStartTime, judgmentsEndTime, topNum, api, null, timeField, timeFormat);
        return aggregateByTimeIntervalDocCountTop(startTime, endTime, interval, topNum, api, queryString, timeField, timeFormat);
    }

    /**
     * http单位时间请求数 top1明细
     */
    public Map<String, Object> httpAccessCountTop1Detail(Date startTime, Date endTime, int topNum, String interval, Date judgmentsStartTime, Date judgmentsEndTime) {
        String api = "filebeat-sys-http-";
        String timeField = "requestTs";
        String timeFormat = "yyyy-MM-dd HH:mm:ss";
        // topNum 1 makes the filter hold a single clause, so the cut below cannot leave part of a
        // second clause behind.
        String queryString = searchHttpApiTopNServer(judgmentsStartTime, judgmentsEndTime, 1, api, null, timeField, timeFormat);
        if(StringUtils.isNotBlank(queryString)){
            // Keeps only the app_name part of the top clause. "(app_name:orders AND ip:h1)" splits
            // on whitespace to "(app_name:orders", and the appended ")" gives "(app_name:orders)",
            // so every ip of that app is counted.
            queryString = queryString.split("\\s")[0] + ")";
        }
        return aggregateByTimeIntervalDocCountTop(startTime, endTime, interval, topNum, api, queryString, timeField, timeFormat);
    }

    /**
     * Top-1 detail on responseTime. The pair with the highest average responseTime over the
     * judgment window is picked. Its responseTime values over the display window are then split
     * into the ranges of codeAggregationInterval.
     */
    public Map<String, Object> httpAvgRtTop1Detail(Date startTime, Date endTime, int topNum, Double interval, Date judgmentsStartTime, Date judgmentsEndTime, List<Double> codeAggregationInterval) {
        String api = "filebeat-sys-http-";
        String timeField = "@timestamp";
        String timeFormat = "epoch_millis";
        String queryString = searchAvgResponseTimeTopNServer(judgmentsStartTime, judgmentsEndTime, 1, api, null, "responseTime");
        return aggregateByCusDDocCountTop(startTime, endTime, "responseTime", interval, topNum, api, queryString, timeField, timeFormat, codeAggregationInterval);
    }

    /**
     * dubbo单位时间定义域访问次数top
     */
    public List<Map<String, Object>> dubboAccessCountTop(Date startTime, Date endTime, int topNum) {
        // Same ranking as the three-argument httpAccessCountTop, over a different index prefix.
        return aggregateDocCountTop(startTime, endTime, topNum, "filebeat-sys-dubbo-",
                null, "requestTs", "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * http单位时间定义域QPS top
     */
    public List<Map<String, Object>> httpQueriesCountTop(Date startTime, Date endTime, int topNum) {
        // Ranks by documents on @timestamp in epoch milliseconds rather than on requestTs.
        return aggregateDocCountTop(startTime, endTime, topNum, "filebeat-sys-http-",
                null, "@timestamp", "epoch_millis");
    }

    /**
     * dubbo单位时间定义域QPS top
     */
    public List<Map<String, Object>> dubboQueriesCountTTop(Date startTime, Date endTime, int topNum) {
        // Same as httpQueriesCountTop over a different index prefix.
        return aggregateDocCountTop(startTime, endTime, topNum, "filebeat-sys-dubbo-",
                null, "@timestamp", "epoch_millis");
    }

    /**
     * LOG
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @param pageNum   页数
     * @param pageSize  分页
     * @param serverName    应用名称
     * @param ip    服务器ip
     * @param sort 时间排序
     * @param keyword 关键字，空格划分（or）
     * @param logLevel 级别
     */
    public PageBean<LogResultEntity> search(Date startTime, Date endTime, String logName, String serverName, String ip, String logLevel, String keyword,
                                            Integer pageNum, Integer pageSize, org.elasticsearch.search.sort.SortOrder sort, Map<String, Set<String>> linkageDatas, String wid, String employeeId, String tenantKey) {

        // A missing start or end falls back to the hour ending now, and both are replaced even if
        // one was given.
        if (ObjectUtils.isEmpty(startTime) || ObjectUtils.isEmpty(endTime)) {
            endTime = new Date();
            startTime = new Date(endTime.getTime() - 60 * 60 * 1000L);
        }
        // An end in the future is clamped to now, so both the index choice and the range stop at
        // the present.
        if (endTime.getTime() > System.currentTimeMillis()){
            endTime = new Date();
        }

        // The index list comes from logName and the adjusted window through the inherited
        // getTargetIndexList, and is logged for tracing.
        List<String> targetIndexList = getTargetIndexList(logName, startTime, endTime);
        logger.info("searchLog--targetIndexList->{}", targetIndexList);
        PageBean<LogResultEntity> logResultEntityResponse = new PageBean<>();
        // An empty index list is raised as a BaseException with code "500" before any query is
        // built, so callers never get an empty page for that case.
        if (CollectionUtils.isEmpty(targetIndexList)) {
            throw new BaseException("500", "\u672a\u67e5\u8be2\u5230es\u7d22\u5f15\uff0c\u8bf7\u68c0\u67e5ELK-Elasticsearch\u72b6\u6001");
        }
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Each given identity field is a must match_phrase, so all given fields have to match
        // together; blank ones add no clause.
        if (StringUtils.isNotBlank(serverName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("app_name", serverName));
        }
        if (StringUtils.isNotBlank(wid)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("wid", wid));
        }
        if (StringUtils.isNotBlank(employeeId)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("employeeId", employeeId));
        }
        if (StringUtils.isNotBlank(tenantKey)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("tenantKey", tenantKey));
        }
        if (StringUtils.isNotBlank(ip)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("ip", ip));
        }
        if (StringUtils.isNotBlank(logLevel)) {
            // The level is matched as a phrase anywhere in message, in filter context, so it
            // narrows results without affecting scoring.
            boolQuery.filter(QueryBuilders.matchPhraseQuery("message", logLevel));
        }
        // The time range is a filter in epoch milliseconds, inclusive at both ends.
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp").gte(startTime.getTime()).lte(endTime.getTime()).format("epoch_millis");
        boolQuery.filter(rangeQueryBuilder);
        // Keywords split on single spaces become should clauses inside one nested bool. With no
        // must or filter in that bool, at least one clause has to match, giving OR semantics. Each
        // is a phrase-prefix match, so "time" also matches "timeout".
        if (StringUtils.isNotBlank(keyword)) {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            List<String> keywordList = Arrays.asList(keyword.split(" "));
            for (String keywordStr : keywordList) {
                boolQueryBuilder.should(QueryBuilders.matchPhrasePrefixQuery("message", keywordStr));
            }
            boolQuery.must(boolQueryBuilder);
        }

        // trackTotalHits(true) makes the total exact beyond the default 10,000 cap. log.offset
        // breaks ties between lines with the same timestamp, in the same direction. from is
        // (pageNum - 1) × pageSize, so pageNum 3 with pageSize 20 skips 40 hits; pageNum counts
        // from 1.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(boolQuery).trackTotalHits(true)
                .sort("@timestamp", sort).sort("log.offset", sort)
                .from(pageNum * pageSize - pageSize).size(pageSize);

        List<Map<String, Object>> mapList = new ArrayList<>();
        String[] targetIndexArr = new String[targetIndexList.size()];
        targetIndexList.toArray(targetIndexArr);
        // The options ignore unavailable indexes, allow no index to match and expand wildcards to
        // open indexes only, so a missing index in the list does not fail the search.
        SearchRequest searchRequest = new SearchRequest().indices(targetIndexArr).source(sourceBuilder).indicesOptions(IndicesOptions.fromOptions(true, true, true, false));
        RestHighLevelClient esClient = null;
        logger.info("searchLog--->{}", searchRequest.buildDescription());
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHit[] hits = response.getHits().getHits();
            long total = (long) response.getHits().getTotalHits().value;
            mapList.addAll(Arrays.stream(hits).map(SearchHit::getSourceAsMap).collect(Collectors.toList()));
            logResultEntityResponse.setTotal(total);
            logResultEntityResponse.setPages(PageUtil.getTotalPage(total, pageSize));
        } catch (Exception e) {
            // A failed search is only logged; the method still returns a page with an empty list
            // and with no total or page count set.
            logger.error("es\u67e5\u8be2\u5931\u8d25", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        List<LogResultEntity> list = new ArrayList<>();
        // Turns each hit source into a LogResultEntity and, as a side effect, gathers distinct
        // employeeId, wid and tenantKey values into linkageDatas. That map must therefore be
        // non-null and mutable whenever a hit carries one of these fields.
        mapList.forEach(responseMap -> {
            LogResultEntity logResultEntity = new LogResultEntity();
            if (!ObjectUtils.isEmpty(responseMap.get("app_name"))) {
                logResultEntity.setAppName(responseMap.get("app_name").toString());
            }
            if (!ObjectUtils.isEmpty(responseMap.get("ip"))) {
                logResultEntity.setIp(responseMap.get("ip").toString());
            }
            if (!ObjectUtils.isEmpty(responseMap.get("message"))) {
                logResultEntity.setContent(responseMap.get("message").toString());
            } else {
                // Hits without a message get a line built from their fields. String.format prints
                // an absent field as "null", and the sixth slot is always empty.
                String logFormat = "[%s] [UTC+8] [%s] [%s] [wid:%s] [TID: %s] [sortId:] [sonId:] [tenantKey:] [employeeId:] [asc:] [%s] [INFO] [%s] - {\"requestUri\":\"%s\",\"requestIp\":\"%s\",\"requestTs\":\"%s\"}";
                String logLine = String.format(
                        logFormat,
                        responseMap.get("@timestamp"),
                        responseMap.get("app_name"),
                        responseMap.get("ip"),
                        responseMap.get("wid"),
                        responseMap.get("TID"),
                        "",
                        responseMap.get("document"),
                        responseMap.get("requestUri"),
                        responseMap.get("requestIp"),
                        responseMap.get("requestTs"));
                logResultEntity.setContent(logLine);
            }
            // Sets are created on first use and then reused, so values accumulate across hits and
            // across calls that pass the same map.
            if (!ObjectUtils.isEmpty(responseMap.get("employeeId"))) {
                Set<String> employeeIds = linkageDatas.get("employeeId");
                if(employeeIds == null){
                    employeeIds = new HashSet<String>();
                }
                employeeIds.add(responseMap.get("employeeId").toString());
                linkageDatas.put("employeeId", employeeIds);
            }
            if (!ObjectUtils.isEmpty(responseMap.get("wid"))) {
                Set<String> wids = linkageDatas.get("wid");
                if(wids == null){
                    wids = new HashSet<String>();
                }
                wids.add(responseMap.get("wid").toString());
                linkageDatas.put("wid", wids);
            }
            if (!ObjectUtils.isEmpty(responseMap.get("tenantKey"))) {
                Set<String> tenantKeys = linkageDatas.get("tenantKey");
                if(tenantKeys == null){
                    tenantKeys = new HashSet<String>();
                }
                tenantKeys.add(responseMap.get("tenantKey").toString());
                linkageDatas.put("tenantKey", tenantKeys);
            }
            list.add(logResultEntity);
        });
        logResultEntityResponse.setList(list);
        // pageNum and pageSize are echoed back unchanged, also after a failed search.
        logResultEntityResponse.setPageNum(pageNum);
        logResultEntityResponse.setPageSize(pageSize);
        return logResultEntityResponse;
    }

    public List<Map<String, Object>> redisThreadPool(Date startTime, Date endTime, String api,
                                                          String queryString, SortOrder sort) {
        // Reads raw pool-status messages rather than aggregations. It returns one row per distinct
        // timestamp with INFO_TIME, minIdle, maxTotal and one column per serverHost holding its
        // numActive. Null means a shard failure; an error during the search or the parsing yields
        // an empty list.
        List<Map<String, Object>> rs = new ArrayList<>();
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        long start = startTime.getTime();
        long end = endTime.getTime();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // Only message and @timestamp are fetched, which is all the parsing below reads.
        searchSourceBuilder.fetchSource(new String[]{"message", "@timestamp"}, null);
        searchSourceBuilder.query(boolQueryBuilder);
        // At most 10,000 hits are read in one page, with a 2-second search timeout.
        searchSourceBuilder.size(10000);
        searchSourceBuilder.timeout(new TimeValue(2, TimeUnit.SECONDS));
        // Sorting on @timestamp also puts its millisecond value into each hit's sort values, which
        // the loop uses as the row time.
        searchSourceBuilder.sort("@timestamp",sort);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            SearchHits hits = response.getHits();
            SearchHit[] searchHits = hits.getHits();
            Map<Long, Map<String, Object>> tmpRs = new HashMap<>();
            for (SearchHit hit : searchHits) {
                if (hit.getSortValues() == null || hit.getSortValues().length == 0) {
                    continue;
                }
                // The first sort value is the @timestamp in milliseconds, cast to Long.
                Long time = (Long) hit.getSortValues()[0];
                String message = (String) hit.getSourceAsMap().get("message");
                if (StringUtils.isBlank(message)) {
                    continue;
                }
                // Each field is cut from between its marker and the next "]", so a message
                // containing "serverHost:h1]" and "numActive:3]" yields host "h1" and numActive 3.
                // A missing marker or a non-number throws, and the catch then returns the
                // still-empty list.
                String serverHost = message.split("serverHost:")[1].split("]")[0];
                Integer numActive = Integer.parseInt(message.split("numActive:")[1].split("]")[0]);
                Integer minIdle = Integer.parseInt(message.split("minIdle:")[1].split("]")[0]);
                Integer maxTotal = Integer.parseInt(message.split("maxTotal:")[1].split("]")[0]);
                Map<String, Object> rsValue = new HashMap<>();
                // Hits sharing a timestamp merge into one row, with each host adding its own
                // numActive column; minIdle and maxTotal keep the values of the last hit read.
                if(tmpRs.containsKey(time)) {
                    rsValue = tmpRs.get(time);
                }
                rsValue.put("INFO_TIME",time);
                rsValue.put("minIdle",minIdle);
                rsValue.put("maxTotal",maxTotal);
                rsValue.put(serverHost,numActive);
                tmpRs.put(time,rsValue);
            }
            // HashMap values come back in no defined order, so the rows need not follow the
            // requested sort.
            rs.addAll(tmpRs.values());
        } catch (Throwable e) {
            // The error goes to standard error rather than the logger. Rows are only added after
            // the loop, so the list returned here is empty.
            e.printStackTrace();
            return rs;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return rs;
    }

    public List<Map<String, Object>> dubboThreadPool(Date startTime, Date endTime, String api,
                                                          String queryString, SortOrder sort) {
        // Same fetch as redisThreadPool, but one row per hit with no merging. Each row holds
        // INFO_TIME plus six pool figures cut from the message, in the requested timestamp order.
        List<Map<String, Object>> rs = new ArrayList<>();
        //获取筛选日志索引
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        long start = startTime.getTime();
        long end = endTime.getTime();
        RangeQueryBuilder rangeQueryBuilder = new RangeQueryBuilder("@timestamp");
        rangeQueryBuilder.gte(start);
        rangeQueryBuilder.lte(end);
        rangeQueryBuilder.format("epoch_millis");
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (StringUtils.isNotBlank(queryString)) {
            QueryStringQueryBuilder queryStringQueryBuilder = new QueryStringQueryBuilder(queryString)
                    .analyzeWildcard(true);
            boolQueryBuilder.filter(queryStringQueryBuilder);
        }
        boolQueryBuilder.filter(rangeQueryBuilder);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        searchSourceBuilder.fetchSource(new String[]{"message", "@timestamp"}, null);
        searchSourceBuilder.query(boolQueryBuilder);
        searchSourceBuilder.size(10000);
        searchSourceBuilder.timeout(new TimeValue(2, TimeUnit.SECONDS));
        searchSourceBuilder.sort("@timestamp",sort);
        String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(searchSourceBuilder);
        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            if (shardFailures != null && shardFailures.length > 0) {
                return null;
            }
            SearchHits hits = response.getHits();
            SearchHit[] searchHits = hits.getHits();
            for (SearchHit hit : searchHits) {
                if (hit.getSortValues() == null || hit.getSortValues().length == 0) {
                    continue;
                }
                Long time = (Long) hit.getSortValues()[0];
                String message = (String) hit.getSourceAsMap().get("message");
                if (StringUtils.isBlank(message)) {
                    continue;
                }
                // A message containing "activeSize:4]" gives activeSize 4. All six markers must be
                // present, each followed by an integer, or parsing throws.
                Integer activeSize = Integer.parseInt(message.split("activeSize:")[1].split("]")[0]);
                Integer poolSize = Integer.parseInt(message.split("poolSize:")[1].split("]")[0]);
                Integer waitSize = Integer.parseInt(message.split("waitSize:")[1].split("]")[0]);
                Integer coreSize = Integer.parseInt(message.split("coreSize:")[1].split("]")[0]);
                Integer completeTaskSize = Integer.parseInt(message.split("completeTaskSize:")[1].split("]")[0]);
                Integer maxPoolSize = Integer.parseInt(message.split("maxPoolSize:")[1].split("]")[0]);
                Map<String, Object> rsValue = new HashMap<>();
                rsValue.put("INFO_TIME",time);
                rsValue.put("activeSize",activeSize);
                rsValue.put("poolSize",poolSize);
                rsValue.put("waitSize",waitSize);
                rsValue.put("coreSize",coreSize);
                rsValue.put("completeTaskSize",completeTaskSize);
                rsValue.put("maxPoolSize",maxPoolSize);
                // Rows are added inside the loop, so a parse failure on one hit leaves the earlier
                // rows in the list that the catch returns.
                rs.add(rsValue);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return rs;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
        return rs;
    }
}
