package weaver.monitor.rule.common.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import weaver.monitor.rule.common.entity.warn.WarnCustomLicense;

public interface WarnCustomLicenseMapper extends BaseMapper<WarnCustomLicense> {
}
