package weaver.monitor.rule.common.middleware;

import cn.hutool.core.map.MapUtil;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 中间件的页面操作：授权的校验与查看（所配中间件类型的授权文件），服务器的架构与系统版本，自启动服务文件，
 * 代理的启动与重启。
 */
@Component
public class MiddlewareRoutes {

    public MiddlewareRoutes() {
        UIRule.route("checkMidLicense.json", (request, response, params) -> MiddlewareContext.checkLicense(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "path")));
        UIRule.route("getMidLicenseInfo.json", (request, response, params) -> MiddlewareContext.getMidLicenseInfo(MapUtil.getStr(params, "ip")));
        UIRule.route("getMidLicenseInfoList.json", (request, response, params) -> MiddlewareContext.getMidLicenseInfoList(MapUtil.getStr(params, "ip")));
        UIRule.route("getArch.json", (request, response, params) -> MiddlewareContext.getArch(MapUtil.getStr(params, "ip")));
        UIRule.route("getOsRelease.json", (request, response, params) -> MiddlewareContext.getOsRelease(MapUtil.getStr(params, "ip")));
        UIRule.route("isKylin.json", (request, response, params) -> MiddlewareContext.isKylin(MapUtil.getStr(params, "ip")));
        UIRule.route("sendServiceFile.json", (request, response, params) -> MiddlewareContext.sendServiceFile(MapUtil.getStr(params, "ip")));
        UIRule.route("startMidRobot.json", (request, response, params) -> MiddlewareContext.startRobot(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "monitorDir")));
        UIRule.route("restartMidRobot.json", (request, response, params) -> MiddlewareContext.restartRobot(MapUtil.getStr(params, "ip")));
        UIRule.route("prepareMidInstallPacket.json", (request, response, params) -> MiddlewareContext.prepareInstallPacket());
    }
}
