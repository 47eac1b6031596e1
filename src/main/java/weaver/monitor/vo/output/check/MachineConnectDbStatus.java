package weaver.monitor.vo.output.check;

import lombok.Data;
import weaver.monitor.bean.MachineInfo;

/**
 * 从一台机器连接数据库的检测结果：status 是否连通，msg 为说明。
 */
@Data
public class MachineConnectDbStatus {
    private MachineInfo machineInfo;
    private Boolean status;
    private String msg;
}
