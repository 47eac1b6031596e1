/*
 * Result of the batch print-count query: a map from Long keys to Integer counts, null until set.
 */
package com.zalmevel.print.bean.vo.log;

import java.util.Map;

/**
 * 结果对象
 */
public class PrtLogResult {

    private Map<Long, Integer> logDataCountMap;

    public Map<Long, Integer> getLogDataCountMap() {
        return logDataCountMap;
    }

    public void setLogDataCountMap(Map<Long, Integer> logDataCountMap) {
        this.logDataCountMap = logDataCountMap;
    }
}
