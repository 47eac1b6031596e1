package weaver.monitor.rule.common.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 服务绑定的数据库连接（表 connection_db 的一行，带 id）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ConnectionDbResp extends ConnectionDb {
    private Integer id;
}
