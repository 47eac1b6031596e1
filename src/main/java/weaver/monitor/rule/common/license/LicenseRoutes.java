package weaver.monitor.rule.common.license;

import cn.hutool.core.map.MapUtil;
import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 更新 E10 许可证的页面操作（备份、上传、提交、确认、收尾、回滚）：各操作名取自所调用的方法名，参数名取自方法的参数名。
 */
@Component
public class LicenseRoutes {

    public LicenseRoutes() {
        UIRule.route("bakupLicenseFile.json", (request, response, params) -> LicenseUtil.bakupLicenseFile());
        UIRule.route("uploadLicense.json", (request, response, params) -> new LicenseUtil().uploadLicense());
        UIRule.route("uploadLicenseDocker.json", (request, response, params) -> LicenseUtil.uploadLicenseDocker());
        UIRule.route("reloadLicenseChange.json", (request, response, params) ->
                LicenseUtil.reloadLicenseChange(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port")));
        UIRule.route("reloadLicenseConfirm.json", (request, response, params) ->
                LicenseUtil.reloadLicenseConfirm(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port")));
        UIRule.route("reloadLicenseConfirmDocker.json", (request, response, params) -> LicenseUtil.reloadLicenseConfirmDocker());
        UIRule.route("reloadLicense.json", (request, response, params) ->
                new LicenseUtil().reloadLicense(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "port")));
        UIRule.route("endingLicense.json", (request, response, params) ->
                new LicenseUtil().endingLicense(MapUtil.getStr(params, "version"), MapUtil.getStr(params, "devOpsUrl")));
        UIRule.route("cancleReloadLicense.json", (request, response, params) -> LicenseUtil.cancleReloadLicense());
    }
}
