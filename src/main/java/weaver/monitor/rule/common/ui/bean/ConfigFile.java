package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * Where a config option is stored. configPathType 2 means configPath is relative to the server's
 * directory; fileType 1 properties, 2 yaml, 3 xml, 4 lines matched by a regex; fileStorageWay 1
 * a file, 2 and 3 the config center.
 */
@Data
public class ConfigFile {

    private int configPathType;

    private String configPath;

    private int fileType;

    private int fileStorageWay;
}
