/*
 * Turns every item reported by the Config sources into a failing high-risk alert result, with no
 * rule evaluated. Results are collected in memory first. Then the stored rows of each named group
 * are deleted and the new batch is inserted under one timestamp. check passes that batch to
 * CheckResultDao.praseResult for the caller.
 */
package weaver.monitor.rule.common.serviceInspection.check;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.serviceInspection.Check;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.dao.JarFixInfoDao;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.util.DashBoardService;

/**
 * @description:高危告警检测类，每条配置都记为不通过
 */
@Service("WarningCheckImpl")
public class WarningCheckImpl implements Check {

    private static JarFixInfoDao jarFixInfoDao = new JarFixInfoDao();
    private static DashBoardService dashBoardService = new DashBoardService();

    @Override
    public Map<String, Object> check(List<Config> cfs) {
        Map<String, Object>  resultMap = new HashMap<String, Object>();
        List<ConfigCheckResult> resultList = checkAct(cfs);
        CheckResultDao checkResultDao = new CheckResultDao();
        resultMap = checkResultDao.praseResult(resultList);
        return resultMap;
    }




    public List<ConfigCheckResult> checkAct(List<Config> cfs){
        List<ConfigCheckResult> resultList = new ArrayList<>();
        Timestamp create_time = Timestamp.valueOf(LocalDateTime.now());
        for (Config cf : cfs) {
            List<StaticConfig>  lists = cf.config();
            if (!lists.isEmpty()) {
                for (StaticConfig sc : lists) {
                    // The item's file name fills the standard-value slot, and the name plus value,
                    // joined by one space, become the message, so item x with value 5 reads "x 5".
                    resultList.add(new ConfigCheckResult(cf.groupName(), "运维平台高危险告警", sc, sc.getFileName(), sc.getItemName()+" "+sc.getItemValue(), "wrong", "red"));
                }
            }
        }
        CheckResultDao checkResultDao = new CheckResultDao();
        // Groups with no items are still cleared, so a source that now reports nothing leaves no
        // stored alerts.
        for (Config cf : cfs) {
            if (cf.groupName() != null && !cf.groupName().isEmpty()) {
                checkResultDao.deleteByGroupName(cf.groupName());
            }
        }
        checkResultDao.batchInsert(create_time, resultList);
        return resultList;
    }
}
