package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * One merge_module row: a module of a merge install task, which service it is merged into, the
 * services and databases it includes, and its memory before and after merging.
 */
@Data
public class MergeModule {

    private String taskId;

    private String moduleName;

    private String moduleInclude;

    private String serviceName;

    private String serviceInclude;

    private Integer serviceCount;

    private String dbName;

    private String dbInclude;

    private Integer mergeStatus;

    private Integer memory;

    private Integer mergeMemory;
}
