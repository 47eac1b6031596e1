/*
 * Compares jar versions reported by Config sources with a fix list for the current baseline
 * version, and records for each listed jar whether it must be upgraded. The baseline is read from
 * the dashboard service and falls back to a built-in default. The fix list is queried from
 * JarFixInfoDao by that baseline, and getBaseline runs twice per checkAct, once directly and once
 * inside getFixedJarList. Results are built in memory, the stored rows of each named group are
 * deleted, and the new batch is inserted with one shared timestamp; check passes that batch to
 * CheckResultDao.praseResult.
 */
package weaver.monitor.rule.common.serviceInspection.check;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import weaver.monitor.rule.common.response.HomePageResp;
import weaver.monitor.rule.common.serviceInspection.Check;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.dao.JarFixInfoDao;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;
import weaver.monitor.rule.common.serviceInspection.otherInspection.jarVersion.JarParser;
import weaver.monitor.rule.common.serviceInspection.util.DashBoardService;

/**
 * @description:版本检测
 */
@Service("jarVersionCheckImpl")
public class JarVersionCheckImpl implements Check {
    /**
     * Static, so one DAO and one dashboard service are shared by every instance of this check.
     */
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

    public List<ConfigCheckResult> checkAct(List<Config> cfs) {
        List<ConfigCheckResult> resultList = new ArrayList<>();
        String baseline = getBaseline();
        Timestamp create_time = Timestamp.valueOf(LocalDateTime.now());
        // 获取需要修复的Jar包列表
        List<Map<String, Object>> fixedJarList =getFixedJarList();
        Set<String> fixedJarNameSet = new HashSet<>();
        // Every fix row must carry a non-null jar_name, since toString on a missing value throws;
        // the set only pre-filters, and the rows are matched again below.
        fixedJarNameSet.addAll(fixedJarList.stream().map(item->item.get("jar_name").toString()).collect(Collectors.toList()));
        for (Config cf : cfs) {
            List<StaticConfig> lists = cf.config();
            // 过滤需要更新的Jar 外层先过滤
            List<StaticConfig> list = lists.stream().filter(item-> fixedJarNameSet.contains(item.getItemName())).collect(Collectors.toList());
            if (!list.isEmpty()) {
                for (StaticConfig sc : list) {
                    String jarName = sc.getItemName();
                    String currentVersion = sc.getItemValue();
                    // Every fix row matching both jar name and baseline adds its own result, so
                    // two rows for the same jar and baseline give that jar two results.
                    for (Map<String, Object> fixedJarInfo : fixedJarList) {
                        String fixedJarName = fixedJarInfo.get("jar_name").toString();
                        String fixedBaseline =fixedJarInfo.get("baseline_version").toString();
                        String fixedVersion =fixedJarInfo.get("fixed_version").toString();
                        if (fixedJarName.equals(jarName) && fixedBaseline.equals(baseline)) {
                            // A true answer turns the row's fixed version, issue description and
                            // responsible person into the wrong-result message; otherwise the jar
                            // is marked right with a no-upgrade message.
                            if (JarParser.needUpgrade(fixedVersion, currentVersion)) {
                                String responsiblePerson = fixedJarInfo.get("responsible_person").toString();
                                String issueDescription = fixedJarInfo.get("issue_description").toString();
                                String message =  "需升级:"+fixedVersion+" 解决问题:"+issueDescription+" 负责人:"+responsiblePerson ;
                                resultList.add(new ConfigCheckResult(cf.groupName(), "Jar包检查", sc, jarName, message, "wrong", "red"));
                            }else{
                                resultList.add(new ConfigCheckResult(cf.groupName(), "Jar包检查", sc, jarName, "无需升级", "right", "green"));
                            }
                        }
                    }
                }
            }
        }
        CheckResultDao checkResultDao = new CheckResultDao();
        for (Config cf : cfs) {
            // Groups whose sources found no listed jars are still cleared here.
            if (cf.groupName() != null && !cf.groupName().isEmpty()) {
                checkResultDao.deleteByGroupName(cf.groupName());
            }
        }
        checkResultDao.batchInsert(create_time, resultList);
        return resultList;
    }

    /**
     * 获取当前基线版本对应的Jar包修复信息
     */
    private List<Map<String, Object>> getFixedJarList(){
        // Keyed by the baseline from a fresh getBaseline call, not the value checkAct already
        // holds.
        String version = getBaseline();
        return jarFixInfoDao.queryJarFixInfoByBaseline(version);
    }


    /**
     * 获取版本信息，取不到时使用默认版本
     */
    private String getBaseline(){
        // A null response or a blank version keeps the default baseline, so the check still runs
        // when the dashboard gives nothing.
        HomePageResp homePageResp = dashBoardService.getE10Version();
        String version = "10.0.2510.01";
        if(homePageResp != null && StringUtils.isNotBlank(homePageResp.getVersion())){
            version = homePageResp.getVersion();
        }
        return version;
    }
}
