package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import weaver.monitor.rule.common.entity.check.NfsSetting;

public interface NfsSettingMapper extends BaseMapper<NfsSetting> {
}
