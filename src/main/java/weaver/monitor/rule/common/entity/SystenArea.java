package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 系统架构的区域（表 system_area）：node_type 为区域内节点的服务类型，area_type 为 single 或 List
 */
@Data
@TableName("system_area")
public class SystenArea {
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String areaName;
    private String nodeType;
    private Date createTime;
    private Date updateTime;
    private Integer deleted;
    private String areaType;
}
