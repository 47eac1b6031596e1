package weaver.monitor.rule.common.entity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import weaver.monitor.bean.MachineInfo;
import weaver.monitor.vo.dto.ImServerStatusVO;
import weaver.monitor.vo.output.check.CheckAccessResult;

/**
 * 服务信息（表 server_info）。machineInfo 由 machine_id 关联 machine_info 得到；
 * 没有列的字段只在内存中和页面、代理之间传递。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_info")
public class ServerInfo implements Cloneable {

    /**
     * 按机器 id 记录代理的 http 可达状态，0 表示失联
     */
    public static Map<String, Integer> httpLoseCache = new ConcurrentHashMap<>();

    private static final String JOINER = ".";

    @TableId(type = IdType.INPUT)
    private String id;
    private Integer pid;
    private Integer wPid;
    private String dev;
    @TableField(exist = false)
    private MachineInfo machineInfo;
    private String serverName;
    @TableField(exist = false)
    private List<ServerInfo> depServerInfos;
    private String showName;
    @TableField("server_type")
    private String servertype;
    @TableField("server_port")
    private String serverport;
    private String serverUrl;
    private String installPath;
    @TableField("server_status")
    private Integer serverstatus;
    @TableField("root_dir")
    private String rootdir;
    private String serverDir;
    @TableField("serverConfs")
    private String serverConf;
    private String javaPath;
    private String scanGroupName;
    private String startServerSh;
    private String startServerShDir;
    private String stopServerSh;
    private String stopServerShDir;
    private Integer isMasterNode;
    private String enable;
    @TableField("installStatus")
    private Integer installStatus;
    @TableField("isInstalled")
    private Integer isInstalled;
    private Integer isContainerDeploy;
    @TableField("isScanned")
    private Integer isScanned;
    private Date createTime;
    private Date delTime;

    /** 监控代理状态：0 失联，1 正常 */
    @TableField(exist = false)
    private Integer monitorstatus;
    @TableField(exist = false)
    private List<ConnectionDb> connectionDbs;
    @TableField(exist = false)
    private CheckAccessResult accessStatus;
    @TableField(exist = false)
    private List<ImServerStatusVO> imIncludeServerStatus;
    @TableField(exist = false)
    private String checkMessage;
    @TableField(exist = false)
    private String additionalNotes;
    @TableField(exist = false)
    private String showStatus;
    @TableField(exist = false)
    private String containerStatus;
    @TableField(exist = false)
    private Integer containerDataControl;
    @TableField(exist = false)
    private Integer optional;
    /** 本次启动开始的时间（毫秒） */
    @TableField(exist = false)
    private Long startTime;
    /** 历次启动的平均耗时（毫秒） */
    @TableField(exist = false)
    private Long startAvgRunTime;
    /** 本次启动已耗时（毫秒） */
    @TableField(exist = false)
    private Long startingRunTime;
    @TableField(exist = false)
    private String startFailedReason;

    /**
     * 服务地址；没有登记时为 http://机器ip:端口（扫描出的服务没有地址，状态检测按此访问）
     */
    public String getServerUrl() {
        if (serverUrl == null && machineInfo != null && machineInfo.getIp() != null && serverport != null) {
            return "http://" + machineInfo.getIp() + ":" + serverport;
        }
        return serverUrl;
    }

    public String getIpPortServer() {
        return (machineInfo == null ? null : machineInfo.getIp()) + ":" + serverport;
    }

    /**
     * ip、端口和服务名以 ServerInfoManager.JOINER（"."）连接
     */
    public String getIpPortServerName() {
        return (machineInfo == null ? null : machineInfo.getIp()) + JOINER + serverport + JOINER + serverName;
    }

    /**
     * 服务状态码的中文名称
     */
    public static String parseStatus(Integer status) {
        if (status == null) {
            return "未知";
        }
        switch (status) {
            case -1:
                return "未知";
            case 1:
                return "已停止";
            case 2:
                return "停止中";
            case 3:
                return "启动中";
            case 4:
                return "检测中";
            case 5:
                return "宕机";
            case 6:
                return "运行中";
            case 7:
                return "启动失败";
            case 8:
                return "异常";
            default:
                return String.valueOf(status);
        }
    }

    /**
     * 浅复制（机器信息等对象与原对象共用），供启停时在副本上改状态推送
     */
    @Override
    public ServerInfo clone() {
        try {
            return (ServerInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * JSON 形式，env.properties 中按此保存并由 JSON.parseObject 读回
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public static class ServerInfoBuilder {

        public ServerInfoBuilder() {
        }

        public ServerInfoBuilder ID(String id) {
            this.id = id;
            return this;
        }

        public Integer getPid() {
            return pid;
        }

        public String getServerName() {
            return serverName;
        }

        public String getServerport() {
            return serverport;
        }

        public String getServerDir() {
            return serverDir;
        }

        public String getRootdir() {
            return rootdir;
        }

        public List<ConnectionDb> getConnectionDbs() {
            return connectionDbs;
        }
    }
}
