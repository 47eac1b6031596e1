package weaver.monitor.rule.common.entity.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.rule.common.constant.DBDeployType;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.vo.output.check.MachineConnectDbStatus;

/**
 * 数据库服务（表 server_info_database）。serverstatus：-1 检测中，100 未运行，200 停止中，300 启动中，
 * 500 数据库连接异常，600 正常，800 代理或驱动异常；monitorstatus 1 代理正常，0 代理异常。
 * machineInfo、connectServerInfos（连接该数据库的服务）与 machineConnectDbStatuses（各机器的连接结果）没有列。
 */
@Data
public class DatabaseServerInfo {
    private Long id;
    private String machineId;
    private String serverDir;
    private Integer monitorstatus;
    private String serverName;
    private String showName;
    private String serverport;
    private Integer serverstatus;
    private String dbType;
    /**
     * 列 deploy_type，为空时按进程检测
     */
    private DBDeployType deployType;
    /**
     * 与运维平台数据库为同一实例时不允许启停
     */
    private Boolean sameWithMonitorDb;
    private Integer enable;
    private Date createTime;
    private Date updateTime;

    private MachineInfo machineInfo;
    private List<ServerInfo> connectServerInfos = new ArrayList<>();
    private List<MachineConnectDbStatus> machineConnectDbStatuses = new ArrayList<>();
}
