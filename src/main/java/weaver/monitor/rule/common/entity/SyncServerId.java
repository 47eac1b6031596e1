package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 待同步到代理的服务 id（表 sync_serverid），ipPort 为 ip-端口-服务名-服务目录
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("sync_serverid")
public class SyncServerId {
    @TableId(value = "ipPort", type = IdType.INPUT)
    private String ipPort;
    @TableField("serverId")
    private String serverId;
}
