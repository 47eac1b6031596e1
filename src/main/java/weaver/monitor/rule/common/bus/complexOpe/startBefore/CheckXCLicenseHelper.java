package weaver.monitor.rule.common.bus.complexOpe.startBefore;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.core.PlatformConfigHelper;
import weaver.monitor.log.Logger;
import weaver.monitor.log.LoggerType;
import weaver.monitor.log.LoggerUtil;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.middleware.MiddlewareContext;
import weaver.monitor.rule.common.middleware.pojo.LicenseInfo;

/**
 * 信创环境启动 E10 服务前检查该机器上微服务所用中间件的授权：授权无法读取或已过期时不允许启动
 */
public class CheckXCLicenseHelper {
    private static Logger logger = LoggerUtil.createNewTypeLog(LoggerType.SERVER_OPERATION);

    private static final String MICRO_LICENSE_TYPE = "微服务授权";

    private CheckXCLicenseHelper() {
    }

    public static void checkXCLicense(String ip) {
        List<LicenseInfo> licenseInfos = MiddlewareContext.getMidLicenseInfoList(ip);
        if (licenseInfos == null) {
            throw new BaseException("500", "未找到服务器" + ip + "，无法检查中间件授权");
        }
        if (licenseInfos.stream().noneMatch(licenseInfo -> MICRO_LICENSE_TYPE.equals(licenseInfo.getLicenseType()))) {
            throw new BaseException("500", "服务器" + ip + "未找到微服务授权，不允许启动");
        }
        for (LicenseInfo licenseInfo : licenseInfos) {
            if (!MICRO_LICENSE_TYPE.equals(licenseInfo.getLicenseType())) {
                continue;
            }
            String msg = MiddlewareContext.getMiddlewarebymidtype(PlatformConfigHelper.ServicesMidTypeEnum).checkLicenseExpiryDate(licenseInfo.getExpiryDate());
            logger.info("服务器{}中间件授权到期时间：{}，检查结果：{}", ip, licenseInfo.getExpiryDate(), msg);
            if (StringUtils.isNotBlank(msg)) {
                throw new BaseException("500", "服务器" + ip + "中间件授权检查未通过：" + msg);
            }
        }
    }
}
