package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.SystemInfo;

/**
 * 机器的系统信息（表 system_info）
 */
public interface SystemInfoMapper extends BaseMapper<SystemInfo> {
}
