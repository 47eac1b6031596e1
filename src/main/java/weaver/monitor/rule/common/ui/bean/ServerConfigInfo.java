package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * One key of a pushed config file (table server_config_info_history). type 0 unchanged, 1
 * changed, 2 new against the source file; operation 0 install, 1 upgrade.
 */
@Data
public class ServerConfigInfo {

    private String group;

    private String dataId;

    private String key;

    private String value;

    private String oldValue;

    private int type;

    private int operation;

    private String filePath;

    private String lastModifyTime;
}
