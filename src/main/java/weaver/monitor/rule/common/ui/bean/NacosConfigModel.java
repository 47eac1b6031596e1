package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * One key and value of a config-center file.
 */
@Data
public class NacosConfigModel {

    private String configKey;

    private String configVal;
}
