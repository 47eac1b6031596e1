/*
 * Reads response-time percentiles for a server from Elasticsearch log indexes, using BaseQuerier
 * to turn a time window into index names. searchByServer buckets matching documents by a
 * caller-given interval and averages the chosen percentile over the buckets into one number.
 * queryPNByServerId returns per-10-second series of p50, p90, p95 and p100. Both borrow a pooled
 * client for the search and return it in a finally block. getInstance hands out one shared
 * instance.
 */
package weaver.monitor.rule.common.elk.collect;

import cn.hutool.core.date.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.LongBounds;
import org.elasticsearch.search.aggregations.bucket.histogram.ParsedDateHistogram;
import org.elasticsearch.search.aggregations.metrics.Percentile;
import org.elasticsearch.search.aggregations.metrics.Percentiles;
import org.elasticsearch.search.aggregations.metrics.PercentilesAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

import weaver.monitor.common.ActionType;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.rule.common.base.scan.manager.ServerInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.ui.vo.es.PNResponseTimeVO;

public class PnResponseTimeQuerier extends BaseQuerier {
    private PnResponseTimeQuerier() {

    }

    /**
     * The private constructor and this nested holder make getInstance create the single instance
     * the first time it is called, and JVM class initialization makes that creation thread-safe.
     */
    private static class PNResponseTimeQuerierHolder {
        private static final PnResponseTimeQuerier HOLDER = new PnResponseTimeQuerier();
    }

    private static final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

    public static PnResponseTimeQuerier getInstance() {
        return PNResponseTimeQuerierHolder.HOLDER;
    }

    /**
     * Averages, over the histogram buckets, the pNum percentile of field for documents whose
     * app_name matches serverName between startTime and endTime inclusive. api is the index
     * prefix: one containing "filebeat-sys-sql-" selects hourly indexes, any other selects daily
     * ones. A zero-length window, no valid bucket, or any search failure surfaces as a
     * RuntimeException.
     */
    public Double searchByServer(String serverName, Date startTime, Date endTime, String interval, String api, String field, double pNum) {
        try {
            // 获取目标索引（排除不存在的索引）
            List<String> targetIndexList = new ArrayList<>();
            if (api.contains("filebeat-sys-sql-")) {
                targetIndexList = getSqlTargetIndex(api, startTime, endTime);
            } else {
                targetIndexList = getTargetIndex(api, startTime, endTime);
            }
            // The list is null only for a zero-length window; a list emptied by failed existence
            // checks passes on to the search.
            if (targetIndexList == null) {
                throw new RuntimeException("未找到api");
            }
            String[] targetIndexArr = targetIndexList.toArray(new String[targetIndexList.size()]);

            long startLong = startTime.getTime();
            long endLong = endTime.getTime();

            // 1. 构建 DSL查询条件
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                    .size(0); // 统计分位数时无需返回原始文档

            // 2. 构建查询条件
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery()
                    .filter(QueryBuilders.rangeQuery("@timestamp") // 时间范围使用 filter
                            .gte(startLong)
                            .lte(endLong)
                            .format("epoch_millis")
                    )
                    .filter(QueryBuilders.queryStringQuery("app_name:" + serverName).analyzeWildcard(true));

            sourceBuilder.query(boolQuery);

            // Buckets with fewer documents than this setting (default 20) are left out of the
            // response, so sparse intervals do not sway the average.
            long minDocCount = Long.parseLong(SystemSetting.getProperty("warn.pn.response.time.min.doc.count", "20"));

            // 3. 设置聚合
            DateHistogramAggregationBuilder dateHistogram = AggregationBuilders.dateHistogram("2")
                    .field("@timestamp")
                    .fixedInterval(new DateHistogramInterval(interval))
                    .format("epoch_millis")
                    .extendedBounds(new LongBounds(startLong, endLong))
                    .minDocCount(minDocCount); // 排除文档数不足的时间桶，文档太少时所求得的pn结果意义不大

            // The aggregations are named "2" and "1", and the parsing below looks them up by those
            // names, so the names must change together.
            dateHistogram.subAggregation(
                    AggregationBuilders.percentiles("1")
                            .field(field)
                            .percentiles(pNum)
            );

            sourceBuilder.aggregation(dateHistogram);

            // 4. 创建 SearchRequest
            SearchRequest searchRequest = new SearchRequest(targetIndexArr).source(sourceBuilder);


            // 5. 执行查询
            RestHighLevelClient esClient = null;
            try {
                esClient = ElasticSearchPoolUtil.getClient();

                SearchResponse response = esClient.search(searchRequest, RequestOptions.DEFAULT);

                // 6. 解析结果：遍历时间桶，提取分位数指标
                ParsedDateHistogram histogram = response.getAggregations().get("2");
                histogram.getBuckets().forEach(bucket -> {
                    logger.debug("时间桶: " + bucket.getKeyAsString() +
                            " (" + bucket.getDocCount() + " 文档)");

                    // 获取分位数结果
                    Percentiles percentiles = bucket.getAggregations().get("1");
                    logger.debug("P90响应时间: %.2f ms\n\n", percentiles.percentile(pNum));
                });
                // 7. 提取结果：各时间桶有效分位数的平均值
                OptionalDouble optionalDouble = histogram.getBuckets().stream()
                        .mapToDouble(bucket -> {
                            Percentiles percentiles = bucket.getAggregations().get("1");
                            return percentiles.percentile(pNum);
                        })
                        .filter(pNumRs -> !Double.isNaN(pNumRs))
                        .average();
                // Example: bucket values 120, NaN and 180 average to 150. A NaN comes from a
                // bucket with no values in field; if every value is NaN, or no bucket reached
                // minDocCount, nothing remains and this throws.
                if (!optionalDouble.isPresent()) {
                    throw new RuntimeException("未找到有效值");
                }
                return optionalDouble.getAsDouble();
            } catch (Exception e) {
                // This exception is wrapped again by the outer catch, so callers find the cause
                // two levels deep.
                throw new RuntimeException(e);
            } finally {
                ElasticSearchPoolUtil.returnClient(esClient);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the server by id, takes the first match, and filters on its exact app_name and
     * machine IP. The result maps "p50", "p90", "p95" and "p100" to lists of time/value pairs. An
     * empty map is returned when there is no index window, a shard fails, or there are no
     * aggregations, no buckets, or an exception.
     */
    public Object queryPNByServerId(String serverId, Date startTime, Date endTime, String api) {
        ServerInfo serverInfo = ServerInfoManager.getInstance(ActionType.OTHER).getServerInfosByID(serverId).get(0);

        Map<String, Object> rs = new HashMap<>();
        // 获取目标索引列表
        List<String> targetIndexList = getTargetIndex(api, startTime, endTime);
        if (targetIndexList == null) {
            return rs;
        }

        long start = startTime.getTime();
        long end = endTime.getTime();

        // 构建查询源
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.size(0); // 不需要文档结果
        sourceBuilder.timeout(TimeValue.timeValueSeconds(5)); // 设置 5 秒超时

        // 构建布尔查询
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        //  terms 精确匹配
        boolQuery.filter(QueryBuilders.termQuery("app_name", serverInfo.getServerName()));
        boolQuery.filter(QueryBuilders.termQuery("ip", serverInfo.getMachineInfo().getIp()));

        //  时间范围过滤：range on @timestamp (epoch_millis)
        boolQuery.filter(QueryBuilders.rangeQuery("@timestamp").from(start).to(end).format("epoch_millis"));

        sourceBuilder.query(boolQuery);

        // 构建聚合
        DateHistogramAggregationBuilder histogramAgg = AggregationBuilders.dateHistogram("p90_by_10s")
                .field("@timestamp")
                .interval(10_000L)          // 10 秒 = 10000 毫秒
                .minDocCount(0L)
                .format("epoch_millis");

        // 子聚合：百分位数
        PercentilesAggregationBuilder percentilesAgg = AggregationBuilders.percentiles("p90_responseTime")
                .field("responseTime")
                .percentiles(50, 90, 95, 100)
                .keyed(false);

        // With minDocCount 0, empty 10-second buckets come back too; their percentiles are NaN and
        // are skipped below, which leaves gaps in the series rather than zeros.
        histogramAgg.subAggregation(percentilesAgg);
        sourceBuilder.aggregation(histogramAgg);

        String[] targetIndexArr = targetIndexList.toArray(new String[0]);
        SearchRequest searchRequest = new SearchRequest(targetIndexArr);
        searchRequest.source(sourceBuilder);

        SearchResponse response = null;
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            response = esClient.search(searchRequest, RequestOptions.DEFAULT);


            // 检查是否有分片失败
            ShardSearchFailure[] shardFailures = response.getShardFailures();
            // A single failed shard empties the whole result instead of returning partial
            // percentiles.
            if (shardFailures != null && shardFailures.length > 0) {
                return rs;
            }

            // 解析聚合结果
            Aggregations aggregations = response.getAggregations();
            if (aggregations == null) {
                return rs;
            }

            ParsedDateHistogram dateHistogram = aggregations.get("p90_by_10s");
            List<? extends Histogram.Bucket> buckets = dateHistogram.getBuckets();
            if (buckets == null || buckets.isEmpty()) {
                return rs;
            }

            // 存储各分位数结果：时间字符串 -> 值
            List<PNResponseTimeVO> p50 = new ArrayList<>();
            List<PNResponseTimeVO> p90 = new ArrayList<>();
            List<PNResponseTimeVO> p95 = new ArrayList<>();
            List<PNResponseTimeVO> p100 = new ArrayList<>();

            Set<String> xSet = new LinkedHashSet<>();

            for (Histogram.Bucket bucket : buckets) {
                // 获取时间桶对应的时间戳（毫秒）
                long timestampMs = getBucketTimestampMs(bucket);

                // 格式化为 yyyy-MM-dd HH:mm:ss
                String timeStr = formatToHHMMSS(timestampMs);

                xSet.add(timeStr);

                // 提取分位数值
                Percentiles percentiles = bucket.getAggregations().get("p90_responseTime");
                if (percentiles == null) continue;

                for (Percentile percentile : percentiles) {
                    double value = percentile.getValue();
                    if (!Double.isNaN(value)) {
                        double roundedValue = roundToTwoDecimalPlaces(value);

                        // The percent is a double, so it is rounded to an int to pick a series;
                        // for example, 90.0 goes to p90, and any other percent is ignored.
                        switch ((int) Math.round(percentile.getPercent())) {
                            case 50:
                                p50.add(new PNResponseTimeVO(timeStr, roundedValue));
                                break;
                            case 90:
                                p90.add(new PNResponseTimeVO(timeStr, roundedValue));
                                break;
                            case 95:
                                p95.add(new PNResponseTimeVO(timeStr, roundedValue));
                                break;
                            case 100:
                                p100.add(new PNResponseTimeVO(timeStr, roundedValue));
                                break;
                        }
                    }
                }

            }


            rs.put("p50", p50);
            rs.put("p90", p90);
            rs.put("p95", p95);
            rs.put("p100", p100);

            return rs;
        } catch (Exception e) {
            // The map is filled only after the loop, so after an exception the final return gives
            // an empty map.
            e.printStackTrace();
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }

        return rs;
    }

    /**
     * Passing through Double.toString rounds the shortest decimal form: 2.675 becomes "2.675" and
     * rounds half up to 2.68, where the exact binary value would give 2.67. NaN and infinities are
     * returned unchanged because BigDecimal cannot hold them.
     */
    private static double roundToTwoDecimalPlaces(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value))
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * 获取 bucket 的毫秒时间戳
     */
    private static long getBucketTimestampMs(Histogram.Bucket bucket) {
        // Accepts numeric keys, numeric-string keys and ZonedDateTime keys; a string that is not a
        // number falls through to the exception.
        Object key = bucket.getKey();
        if (key instanceof Number) {
            return ((Number) key).longValue();
        }
        if (key instanceof String) {
            try {
                return Long.parseLong((String) key);
            } catch (NumberFormatException e) {
                // 忽略
            }
        }
        if (key instanceof ZonedDateTime) {
            return ((ZonedDateTime) key).toInstant().toEpochMilli();
        }
        throw new IllegalArgumentException("Unsupported bucket key type: " + key.getClass());
    }

    private static String formatToHHMMSS(long timestampMs) {
        // Produces the full date and time, not only the time of day.
        return DateUtil.format(new Date(timestampMs), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

}
