package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.MonitorUserRole;

/**
 * 用户角色（表 monitor_user_role）
 */
public interface MonitorUserRoleMapper extends BaseMapper<MonitorUserRole> {
}
