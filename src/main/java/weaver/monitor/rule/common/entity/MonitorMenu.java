package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 运维平台菜单（表 monitor_menu）：parent_id 为上级菜单，type 为层级，perms 为权限标识
 */
@Data
@TableName("monitor_menu")
public class MonitorMenu {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String menuName;
    private String component;
    private String status;
    private String perms;
    private Long createBy;
    private Date createTime;
    private Long updateBy;
    private Date updateTime;
    private Integer delFlag;
    private String remark;
    private Integer parentId;
    private Integer type;
}
