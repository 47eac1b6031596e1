/*
 * Judges configuration items gathered by one or more Config sources against rules looked up by
 * item name, and stores and returns one pass or fail result per matched item. The public check
 * overloads run checkAct and hand its results to CheckResultDao.praseResult for the caller's map.
 * The single-Config overloads just wrap their argument in a one-element list. checkAct first
 * builds all results in memory, then deletes the stored rows of every named group in the input,
 * then inserts the new batch, so a rerun replaces a group's earlier results instead of adding to
 * them.
 */
package weaver.monitor.rule.common.serviceInspection.check;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.monitor.rule.common.serviceInspection.Check;
import weaver.monitor.rule.common.serviceInspection.Config;
import weaver.monitor.rule.common.serviceInspection.dao.CheckResultDao;
import weaver.monitor.rule.common.serviceInspection.enums.ConfigRules;
import weaver.monitor.rule.common.serviceInspection.inspection.ConfigCheckResult;
import weaver.monitor.rule.common.serviceInspection.inspection.StaticConfig;

/**
 * @description:解析检测配置检测类
 */
public class ConfigCheckImpl implements Check {
    @Override
    public Map<String, Object> check(List<Config> cfs) {
        Map<String, Object>  resultMap = new HashMap<String, Object>();
        List<ConfigCheckResult> resultList = checkAct(cfs);
        CheckResultDao checkResultDao = new CheckResultDao();
        resultMap = checkResultDao.praseResult(resultList);
        return resultMap;
    }


    public Map<String, Object> check(Config cf) {
        List<Config> cfs = new ArrayList<>();
        cfs.add(cf);
        return check(cfs);
    }


    public List<ConfigCheckResult> checkAct(Config cf){
        List<Config> cfs = new ArrayList<>();
        cfs.add(cf);
        return checkAct(cfs);
    }

    public List<ConfigCheckResult> checkAct(List<Config> cfs){
        List<ConfigCheckResult> resultList = new ArrayList<>();
        // Taken once before any checks, so every row of one batch carries the same creation time.
        Timestamp create_time = Timestamp.valueOf(LocalDateTime.now());
        for (Config cf : cfs) {
            List<StaticConfig>  list = cf.config();
            // A source that reports nothing adds no results, yet its group is still cleared below,
            // which leaves that group with no stored rows.
            if (!list.isEmpty()) {
                List<ConfigCheckResult> result = new ArrayList<>();
                for (StaticConfig sc : list) {
                    String itemName = sc.getItemName();
                    if (itemName == null || itemName.isEmpty()) {
                        System.out.println("itemName");
                    }
                    // Exact-name lookup; items without a rule of their own fall through to the
                    // logging.level handling below.
                    ConfigRules rule = ConfigRules.get(sc.getItemName());
                    if (rule != null) {
                        if ("reverse_contain_list".equals(rule.getType().getType())) {
                            boolean re = rule.check(sc.getItemValue());
                            if (!re) {
                                // 该类型结果中不展示实际值
                                sc.setItemValue("");
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                            } else {
                                // The value is blanked on the pass path too, after the rule has
                                // seen it, so neither outcome stores the actual value; the
                                // StaticConfig object from the source is changed in place.
                                sc.setItemValue("");
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "right", "green"));
                            }
                        } else {
                            boolean re = rule.check(sc.getItemValue());
                            if (!re) {
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                            } else {
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "right", "green"));
                            }
                        }
                    } else {
                        // Any item whose name contains logging.level, such as logging.level.root,
                        // is judged by the shared logging.level rule; other items without a rule
                        // produce no result at all.
                        rule = ConfigRules.get("logging.level");
                        if (itemName != null && itemName.contains("logging.level")) {
                            // Only a fixed-type rule compares values, ignoring case, so a rule
                            // value of info passes an item value of INFO; with any other rule type
                            // the item is marked right.
                            if ("fixed".equals(rule.getType().getType()) && !rule.getValue().equalsIgnoreCase(sc.getItemValue())) {
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "wrong", "red"));
                            } else {
                                result.add(new ConfigCheckResult(cf.groupName(), rule.getProject(), sc, rule.getValue(), rule.getSuggest(), "right", "green"));
                            }
                        }
                    }
                }
                resultList.addAll(result);
            }
        }
        CheckResultDao checkResultDao = new CheckResultDao();
        for (Config cf : cfs) {
            if (cf.groupName() != null && !cf.groupName().isEmpty()) {
                checkResultDao.deleteByGroupName(cf.groupName());
            }
        }
        // Called even when no results were produced, after the deletes have run.
        checkResultDao.batchInsert(create_time, resultList);
        return resultList;
    }
}
