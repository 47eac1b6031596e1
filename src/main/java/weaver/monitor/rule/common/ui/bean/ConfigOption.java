package weaver.monitor.rule.common.ui.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * One editable config option of &lt;midType&gt;.configOptions.properties
 * (configOptions.&lt;configName&gt;.&lt;field&gt;=value). The 0/1 flags default to 0.
 */
@Data
public class ConfigOption {

    private String configName;

    private String configShowName;

    private String configDesc;

    private int sort;

    private String configType;

    private String bindServerInfo;

    private String bindServerName;

    private String configMatch;

    private int canShow;

    private int canModify;

    private int cannotSimModify;

    private int ciphertext;

    private String oldPassVerifyInterface;

    private int chooseRestart;

    private Map<String, String> configMatchReplace = new LinkedHashMap<>();

    private Map<String, String> configMatchSplit = new LinkedHashMap<>();

    private String configValuesVerify;

    private String allinoneNacos;

    private ConfigFile configFile;

    public void putConfigMatchReplace(String match, String replace) {
        configMatchReplace.put(match, replace);
    }

    public void putConfigMatchSplit(String match, String split) {
        configMatchSplit.put(match, split);
    }
}
