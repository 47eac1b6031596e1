package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 机器的系统信息（表 system_info），id 为机器 id
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("system_info")
public class SystemInfo {
    @TableId(type = IdType.INPUT)
    private String id;
    private String cpu;
    private String mem;
    private Long memTotal;
    private String os;
    private Date createTime;
    private Date modifyTime;
}
