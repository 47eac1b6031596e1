package weaver.monitor.rule.common.entity;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 服务线程池信息（表 thread_pool_info）
 */
@Data
@TableName("thread_pool_info")
public class ThreadPoolInfo {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String serverId;
    private Integer corePoolSize;
    private Integer maximunPoolSize;
    private String pooname;
    private Long activeThreadNum;
    private Long queueThreadNum;
    private Integer blockQueueWarningSize;
    private Date createTime;
    private Date updateTime;
}
