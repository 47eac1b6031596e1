package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * One installed front-end service (e10-front, or nginx when no e10-front is installed): where it
 * runs and where its build folder lies.
 */
@Data
public class FrontInfo {

    private String serverId;

    private String machineId;

    private String ip;

    private String installPath;

    private String buildPath;

    private String podName;
}
