/*
 * Works out which Elasticsearch log indexes cover a time window. Index names are a prefix plus a
 * "yyyy.MM.dd" date or a "yyyy.MM.dd-HH" date-and-hour suffix, and the cluster is asked whether
 * each one exists. Every existence check borrows a client from ElasticSearchPoolUtil and returns
 * it in a finally block. getTargetIndex and getSqlTargetIndex walk forward from a start shifted 8
 * hours back. getDubboIndex and getRedisIndex walk backward from a shifted end and then append the
 * end's own index without checking it. getTargetIndexList chooses between those two by log name.
 */
package weaver.monitor.rule.common.elk.collect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;

import weaver.monitor.es.ElasticSearchPoolUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;

public class BaseQuerier {

    protected final Logger logger = LoggerUtil.createNewTypeLog(LoggerType.ES_SEARCH);

    /**
     * Counts the window in whole days, rounded up, then probes one daily index per day from the
     * start shifted back 8 hours. Example: 06:00 to 10:00 on day D spans 4 h, so days is 1, then
     * 0; the shifted start 22:00 falls on D-1, so days becomes 1 and both D-1 and D are probed. A
     * window of 10:00 to 14:00 stays at 0 and probes only D. A zero-length window returns null,
     * which callers read as nothing to query.
     */
    protected List<String> getTargetIndex(String pre, Date startTime, Date endTime) {
        long oneDay = 24 * 3600 * 1000L;
        long timeStep = endTime.getTime() - startTime.getTime();
        long days = (long) (timeStep / oneDay);

        if (timeStep % oneDay > 0) {
            days++;
        }

        // 没有可查询的时间跨度
        if (days == 0) {
            return null;
        }

        // Turns the count into the last loop offset, because the loop below runs from 0 to days
        // inclusive.
        days = days - 1;

        long time = 28800000;
        startTime = new Date(startTime.getTime() - time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        // Only the start is shifted before this comparison, not the end; when the two fall on
        // different dates, one more daily index is needed to reach the end's date.
        if (!sdf.format(startTime).equals(sdf.format(endTime))) {
            days++;
        }

        List<String> targetIndexList = new ArrayList<>();
        for (int i = 0; i <= days; i++) {
            // 本地时间8小时
            String targetIndex = pre + sdf.format(new Date(startTime.getTime() + (i * oneDay)));
            if (isExitIndex(targetIndex)) {
                targetIndexList.add(targetIndex);
            }
        }

        return targetIndexList;
    }

    /**
     * Same steps as getTargetIndex at hour granularity. Example: 10:20 to 11:50 spans 90 min, so
     * hours is 2, then 1; the shifted start 02:20 is hour 02 while the end is hour 11, so hours
     * becomes 2 and the suffixes -02, -03 and -04 are probed.
     */
    protected List<String> getSqlTargetIndex(String pre, Date startTime, Date endTime) {
        long oneHour = 60 * 60 * 1000L;
        long timeStep = endTime.getTime() - startTime.getTime();
        long hours = (long) (timeStep / oneHour);

        if (timeStep % oneHour > 0) {
            hours++;
        }

        // 没有可查询的时间跨度
        if (hours == 0) {
            return null;
        }

        hours = hours - 1;

        long time = 8 * 60 * 60 * 1000L;
        startTime = new Date(startTime.getTime() - time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH");
        if (!sdf.format(startTime).equals(sdf.format(endTime))) {
            hours++;
        }

        List<String> targetIndexList = new ArrayList<>();
        for (int i = 0; i <= hours; i++) {
            // 本地时间8小时
            String targetIndex = pre + sdf.format(new Date(startTime.getTime() + (i * oneHour)));
            if (isExitIndex(targetIndex)) {
                targetIndexList.add(targetIndex);
            }
        }

        return targetIndexList;
    }

    /**
     * Any failure, including a pool or network error, is logged and reported as missing, so an
     * unreachable cluster leads to empty index lists rather than an exception.
     */
    protected boolean isExitIndex(String index) {
        RestHighLevelClient esClient = null;
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            // 先判断该索引是否存在
            GetIndexRequest indexRequest = new GetIndexRequest(index);

            boolean result = esClient.indices().exists(indexRequest, RequestOptions.DEFAULT);
            if (result == false) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
        }
    }

    /**
     * Builds the prefix "filebeat-<name>-", with "catalina" mapped to "tomcat". The redis and sql
     * prefixes go to hourly indexes and every other name to daily ones. A blank name merges the
     * indexes of seven prefixes; both helpers start from a new list and return it from finally, so
     * addAll never receives null.
     */
    protected List<String> getTargetIndexList(String name, Date startTime, Date endTime) {
        List<String> targetIndexList = null;
        if (StringUtils.isNotBlank(name)) {
            StringBuilder stringBuilderLogName = new StringBuilder();
            if (name.equals("catalina")) {
                name = "tomcat";
            }
            String logName = stringBuilderLogName.append("filebeat-").append(name).append("-").toString();
            if (logName.equals("filebeat-sys-err-") || logName.equals("filebeat-sys-log-") || logName.equals("filebeat-sys-http-") || logName.equals("filebeat-sys-dubbo-") || logName.equals("filebeat-tomcat-")) {
                targetIndexList = getDubboIndex(logName, startTime, endTime);
            } else if (logName.equals("filebeat-sys-redis-") || logName.equals("filebeat-sys-sql-")) {
                targetIndexList = getRedisIndex(logName, startTime, endTime);
            } else {
                targetIndexList = getDubboIndex(logName, startTime, endTime);
            }
        } else {
            targetIndexList = getDubboIndex("filebeat-sys-http-", startTime, endTime);
            targetIndexList.addAll(getDubboIndex("filebeat-sys-dubbo-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-tomcat-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-log-", startTime, endTime));
            targetIndexList.addAll(getDubboIndex("filebeat-sys-err-", startTime, endTime));

            targetIndexList.addAll(getRedisIndex("filebeat-sys-redis-", startTime, endTime));
            targetIndexList.addAll(getRedisIndex("filebeat-sys-sql-", startTime, endTime));
        }

        return targetIndexList;
    }

    /**
     * Probes daily indexes counting down from the oldest offset, so the list comes out oldest
     * first.
     */
    protected List<String> getDubboIndex(String indexPre, Date startTime, Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            long eightHoure = 8 * 60 * 60 * 1000L;
            long dayTime = 24 * 60 * 60 * 1000L;
            // Both bounds move back 8 hours, so each index date follows a clock 8 hours behind the
            // JVM default zone.
            Date startTime2 = new Date(startTime.getTime() - eightHoure);
            Date endTime2 = new Date(endTime.getTime() - eightHoure);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");

            long day = (endTime2.getTime() - startTime2.getTime()) % dayTime > 0 ? (endTime2.getTime() - startTime2.getTime()) / dayTime + 1 : (endTime2.getTime() - startTime2.getTime()) / dayTime;

            // 查询的开始、结束时间在同一天以内，则只查当前天的
            if (sdf.format(startTime2).equals(sdf.format(endTime2)) && day > 0) {
                // When both shifted bounds share a date, the end's index appended after the loop
                // already covers them. Example: shifted 01:00 to 03:00 gives day 1, reduced to 0,
                // so only the end's date is returned.
                day = day - 1;
            }

            // 按天倒序进行查询
            for (long i = day; i >= 1; i--) {
                // Example: shifted D 12:00 to D+1 02:00 spans 14 h, so day is 1 and the dates
                // differ; D is probed here and D+1 is appended after the loop.
                String index = indexPre + sdf.format(new Date(endTime2.getTime() - i * dayTime));
                org.elasticsearch.action.admin.indices.get.GetIndexRequest request = new org.elasticsearch.action.admin.indices.get.GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }

            // The end's own date is always added and is not checked for existence.
            targetIndedxList.add(indexPre + sdf.format(endTime2));

        } catch (Exception e) {
            logger.error("es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
            // Returning from finally gives back whatever was collected, even after an exception,
            // once the client is back in the pool.
            return targetIndedxList;
        }
    }

    /**
     * Hourly form of getDubboIndex for the redis and sql logs. It counts the hours between the
     * shifted bounds from their hour-of-day fields in the default zone, then probes each hour
     * counting down from the end, so the list comes out oldest first.
     */
    protected List<String> getRedisIndex(String indexPre, Date startTime, Date endTime) {
        RestHighLevelClient esClient = null;
        List<String> targetIndedxList = new ArrayList<>();
        try {
            esClient = ElasticSearchPoolUtil.getClient();
            long eightHoure = 8 * 60 * 60 * 1000L;
            long dayTime = 24 * 60 * 60 * 1000L;
            long hourTime = 60 * 60 * 1000L;

            Date startTime2 = new Date(startTime.getTime() - eightHoure);
            Date endTime2 = new Date(endTime.getTime() - eightHoure);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            SimpleDateFormat sdfHour = new SimpleDateFormat("yyyy.MM.dd-HH");
            long hour = 0;
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startTime2);
            int startHour = startCal.get(Calendar.HOUR_OF_DAY);

            Calendar endtCal = Calendar.getInstance();
            endtCal.setTime(endTime2);
            int endHour = endtCal.get(Calendar.HOUR_OF_DAY);

            // 查询的开始、结束时间在同一天以内，则只查询两个小时时间差的
            if (sdf.format(startTime2).equals(sdf.format(endTime2))) {
                // Example: shifted 01:30 to 04:15 gives 3, so the loop probes 01:15, 02:15 and
                // 03:15 (suffixes -01, -02, -03), and the partial hour -04 is appended below.
                hour = endHour - startHour;
            } else {
                // 跨天：开始当天剩余的小时数 + 结束当天已过的小时数
                hour = 24 - startHour + endHour;
                // Calendar days between the two dates. Example: shifted start 22:xx and end 03:xx next
                // day gives 24 - 22 + 3 = 5 hours, so hours 22, 23, 00, 01 and 02 are probed.
                long day = Math.round((double) (sdf.parse(sdf.format(endTime2)).getTime() - sdf.parse(sdf.format(startTime2)).getTime()) / dayTime);
                // 跨多天时，加上中间整天的小时数
                if (day > 1) {
                    // Each whole date between the two bounds adds 24 hours; for example, bounds
                    // two dates apart add 24.
                    hour = hour + 24 * (day - 1);
                }
            }

            for (long i = hour; i >= 1; i--) {
                String index = indexPre + sdfHour.format(new Date(endTime2.getTime() - i * hourTime));
                org.elasticsearch.action.admin.indices.get.GetIndexRequest request = new org.elasticsearch.action.admin.indices.get.GetIndexRequest();
                request.indices(index);
                boolean flag = esClient.indices().exists(request, RequestOptions.DEFAULT);
                if (flag) {
                    targetIndedxList.add(index);
                }
            }

            // 当endTime2不是刚好对应一个小时内的时候，则需要再拼接这个小时的索引
            int minute = endtCal.get(Calendar.MINUTE);
            int second = endtCal.get(Calendar.SECOND);
            if (minute > 0 || second > 0) {
                // Only minutes and seconds are checked, so an end exactly on the hour adds nothing
                // here; this index is not checked for existence.
                targetIndedxList.add(indexPre + sdfHour.format(endTime2));
            }

        } catch (Exception e) {
            logger.error("es查询失败", e);
        } finally {
            ElasticSearchPoolUtil.returnClient(esClient);
            // As in getDubboIndex, the finally block returns the partial list when a probe fails.
            return targetIndedxList;
        }
    }
}
