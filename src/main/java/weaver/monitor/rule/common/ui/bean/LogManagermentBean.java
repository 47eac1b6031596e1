package weaver.monitor.rule.common.ui.bean;

import lombok.Data;

/**
 * A custom log folder to be cleaned on the machine with this ip: clearTime HH:mm, checkCycle and
 * clearTimeRange such as 1d or 10h.
 */
@Data
public class LogManagermentBean {

    private String ip;

    private String logName;

    private String logPath;

    private String fileName;

    private String clearTime;

    private String checkCycle;

    private String clearTimeRange;
}
