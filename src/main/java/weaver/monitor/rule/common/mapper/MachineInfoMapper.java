package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.bean.MachineInfo;

/**
 * 服务器（表 machine_info）
 */
public interface MachineInfoMapper extends BaseMapper<MachineInfo> {
}
