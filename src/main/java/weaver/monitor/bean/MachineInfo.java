package weaver.monitor.bean;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务器（机器）信息，表 machine_info。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("machine_info")
public class MachineInfo {
    @TableId(type = IdType.INPUT)
    private String id;
    private String machineName;
    /**
     * 操作系统类型，如 Linux、Windows
     */
    private String machineType;
    private String ip;
    private Integer connectionPort;
    /**
     * 代理（运维平台主节点为主程序）所在目录
     */
    private String monitorDir;
    private Integer sortOrder;
    /**
     * '1' 启用，'0' 停用
     */
    private String enable;
    @TableField("isDeleted")
    private Integer deleted;
    private String jdkHome;
    @TableField("is_centOs")
    private String isCentOs;
    /**
     * 1 表示容器化部署的机器（pod）
     */
    private Integer isContainerDeploy;
}
