package weaver.monitor.rule.common.base.scan.manager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.scanRule.PidScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.ServerPathScanRule;
import weaver.monitor.rule.common.base.scan.manager.scanRule.WebConfScanRule;

/**
 * 扫描规则定义（app/conf/scan/scanRule.json）。每项有 scanRuleName、scanRuleType（pidScanRule、
 * serverPathScanRule 或 webConfScanRule）、scanModeName、scanAdapterName，以及该类型规则的参数
 * （字段名同各规则类的常量），例如
 * {"scanRuleName":"pid","scanRuleType":"pidScanRule","scanModeName":"ps","scanAdapterName":"java",
 * "pidIndexInResult":1,"wPidIndexInResult":-1,"pidVerifyRegular":"\\d+"}。
 * 模式与适配器按名称从 ScanModeManager、ScanAdapterManager 取，须先初始化它们。init 重新读取文件。
 */
public class ScanRuleManager {

    private static final Logger logger = Logger.getLogger(ScanRuleManager.class);

    public static final String SCAN_RULE_NAME = "scanRuleName";
    public static final String SCAN_RULE_TYPE = "scanRuleType";
    public static final String SCAN_MODE_NAME = "scanModeName";
    public static final String SCAN_ADAPTER_NAME = "scanAdapterName";

    private static volatile Map<String, ScanRuleGui> scanRules = Collections.emptyMap();

    public static synchronized void init() {
        Map<String, ScanRuleGui> rules = new LinkedHashMap<>();
        JSONArray array = ScanConfigReader.read("scanRule.json");
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String name = object.getString(SCAN_RULE_NAME);
            ScanMode scanMode = ScanModeManager.getScanMode(object.getString(SCAN_MODE_NAME));
            ScanAdapter scanAdapter = ScanAdapterManager.getScanAdapter(object.getString(SCAN_ADAPTER_NAME));
            if (scanMode == null || scanAdapter == null) {
                logger.warn("扫描规则{}的扫描模式或适配器不存在", name);
                continue;
            }
            String type = object.getString(SCAN_RULE_TYPE);
            if (PidScanRule.PID_SCAN_RULE.equals(type)) {
                rules.put(name, PidScanRule.getPidScanRule(name, scanMode, scanAdapter,
                        object.getIntValue(PidScanRule.PID_INDEX_IN_RESULT),
                        object.containsKey(PidScanRule.WPID_INDEX_IN_RESULT) ? object.getIntValue(PidScanRule.WPID_INDEX_IN_RESULT) : -1,
                        object.getString(PidScanRule.PID_VERIFY_REGULAR),
                        object.getString(PidScanRule.WPID_VERIFY_REGULAR)));
            } else if (ServerPathScanRule.SERVER_PATH_SCAN_RULE.equals(type)) {
                rules.put(name, new ServerPathScanRule(name, scanMode, scanAdapter,
                        object.getIntValue(ServerPathScanRule.JAVA_PATH_INDEX_IN_RESULT),
                        object.getString(ServerPathScanRule.SERVER_DIR_REGULAR),
                        object.getString(ServerPathScanRule.DEV_REGULAR),
                        object.getString(ServerPathScanRule.SERVER_PORT_REGULAR)));
            } else if (WebConfScanRule.WEB_CONF_SCAN_RULE.equals(type)) {
                JSONArray confFiles = object.getJSONArray(WebConfScanRule.CONF_FILES);
                rules.put(name, new WebConfScanRule(name, scanMode, scanAdapter,
                        confFiles == null ? null : confFiles.toJavaList(String.class),
                        object.getString(WebConfScanRule.ROOT_DIR_KEY),
                        object.getString(WebConfScanRule.SERVER_PORT_KEY),
                        object.getString(WebConfScanRule.SERVER_NAME_KEY),
                        object.getString(WebConfScanRule.DRIVER_KEY),
                        object.getString(WebConfScanRule.URL_KEY),
                        object.getString(WebConfScanRule.PASSWORD_KEY),
                        object.getString(WebConfScanRule.ACCOUNT_KEY)));
            } else {
                logger.warn("扫描规则{}的类型{}未知", name, type);
            }
        }
        scanRules = rules;
    }

    public static ScanRuleGui getScanRule(String scanRuleName) throws ScanRuleException {
        ScanRuleGui scanRule = scanRules.get(scanRuleName);
        if (scanRule == null) {
            throw new ScanRuleException("扫描规则不存在:" + scanRuleName);
        }
        return scanRule;
    }
}
