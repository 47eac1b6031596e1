package weaver.monitor.rule.common.entity.log;

import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 已删除的服务（表 server_deleted），id 为服务 id，撤回删除时按 id 找回
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("server_deleted")
public class ServerDeleted {
    @TableId(type = IdType.INPUT)
    private String id;
    private String serverName;
    private String ip;
    private String serverport;
    private String machineName;
    private Date deletedTime;
    private String operationUser;
}
