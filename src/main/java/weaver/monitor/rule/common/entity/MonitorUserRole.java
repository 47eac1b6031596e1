package weaver.monitor.rule.common.entity;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 运维平台用户与角色的对应（表 monitor_user_role）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@TableName("monitor_user_role")
public class MonitorUserRole {
    private Long userId;
    private Long roleId;
}
