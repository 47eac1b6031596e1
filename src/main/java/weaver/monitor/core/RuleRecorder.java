package weaver.monitor.core;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.common.RuntimeUtil;

/**
 * 记录已加载的规则包。程序是一个模块，规则包的类加载器即应用的类加载器，目录在 app/rules 下。
 */
public class RuleRecorder {
    private static final RuleRecorder INSTANCE = new RuleRecorder();
    private final Map<String, RuleClusterInfo> rules = new ConcurrentHashMap<>();

    public static RuleRecorder getInstance() {
        return INSTANCE;
    }

    public void record(String ruleName) {
        File rulePath = new File(RuntimeUtil.getWebAppRootPath(), "rules" + File.separator + ruleName);
        rulePath.mkdirs();
        rules.put(ruleName, new RuleClusterInfo(ruleName, rulePath.getAbsolutePath(), RuleRecorder.class.getClassLoader()));
    }

    public RuleClusterInfo getLatestRule(String ruleName) {
        return rules.get(ruleName);
    }
}
