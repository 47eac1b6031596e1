package weaver.monitor.rule.common.ui.bean;

import java.util.List;

import lombok.Data;

/**
 * The changes an upgrade package makes to one config-center file (configDiff/&lt;file&gt;.json).
 */
@Data
public class NacosDiff {

    private List<NacosConfigModel> add;

    private List<NacosConfigModel> update;

    private List<NacosConfigModel> delete;
}
