package weaver.monitor.rule.common.middleware;

import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 中间件的页面操作：授权的校验与查看（所配中间件类型的授权文件），服务器的架构与系统版本，自启动服务文件，
 * 代理的启动与重启。
 */
@Component
public class MiddlewareRoutes {

    public MiddlewareRoutes() {
        UIRule.route("checkMidLicense.json", (request, response, params) -> MiddlewareContext.checkLicense(str(params, "ip"), str(params, "path")));
        UIRule.route("getMidLicenseInfo.json", (request, response, params) -> MiddlewareContext.getMidLicenseInfo(str(params, "ip")));
        UIRule.route("getMidLicenseInfoList.json", (request, response, params) -> MiddlewareContext.getMidLicenseInfoList(str(params, "ip")));
        UIRule.route("getArch.json", (request, response, params) -> MiddlewareContext.getArch(str(params, "ip")));
        UIRule.route("getOsRelease.json", (request, response, params) -> MiddlewareContext.getOsRelease(str(params, "ip")));
        UIRule.route("isKylin.json", (request, response, params) -> MiddlewareContext.isKylin(str(params, "ip")));
        UIRule.route("sendServiceFile.json", (request, response, params) -> MiddlewareContext.sendServiceFile(str(params, "ip")));
        UIRule.route("startMidRobot.json", (request, response, params) -> MiddlewareContext.startRobot(str(params, "ip"), str(params, "monitorDir")));
        UIRule.route("restartMidRobot.json", (request, response, params) -> MiddlewareContext.restartRobot(str(params, "ip")));
        UIRule.route("prepareMidInstallPacket.json", (request, response, params) -> MiddlewareContext.prepareInstallPacket());
    }

    private static String str(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == null ? null : String.valueOf(value);
    }
}
