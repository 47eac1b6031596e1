package weaver.monitor.rule.common.ui.constant;

/**
 * Install states shared by server_install_task and server_machine: 4 is the status of a finished
 * install, and NONE is reported when no install task exists at all.
 */
public enum InstallStatus {

    /** 没有安装任务 */
    NONE(-1),
    /** 已安装 */
    STARTED(4);

    private final int status;

    InstallStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
