package weaver.monitor.rule.common.serverOperation;

import java.util.List;

/**
 * 压测数据：最近一次采集中访问次数特别多的 url（表 accesslog）
 */
public class StressDataHelper {

    private StressDataHelper() {
    }

    private static class StressDataHelperHolder {
        private static final StressDataHelper HOLDER = new StressDataHelper();
    }

    public static StressDataHelper getInstance() {
        return StressDataHelperHolder.HOLDER;
    }

    /**
     * 最近一次采集中访问次数不少于 minCount 的 url
     */
    public List<UrlTimeDataVO> captureAppStressDatas(int minCount) {
        return UrlTimeHelper.query("counts>=? and collectTime=(select max(collectTime) from accesslog)", minCount);
    }
}
