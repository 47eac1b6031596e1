package weaver.monitor.rule.common.commondetect;

import java.util.List;

import org.springframework.stereotype.Component;

import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.cache.CacheManager;
import weaver.monitor.rule.common.commondetect.util.CommonDetectUtils;
import weaver.monitor.rule.common.commondetect.util.ScanForSystemIssues;
import weaver.monitor.rule.common.commondetect.util.ServerMachineDetUtil;
import weaver.monitor.rule.ui.UIRule;

/**
 * 公共检测的页面操作：服务器与业务数据库检测（结果进缓存，供中间件授权页读取）、检测失败结果的展示，
 * 以及各服务器的软件、时区、字符集检测。
 */
@Component
public class CommonDetectRoutes {

    @SuppressWarnings("unchecked")
    public CommonDetectRoutes() {
        UIRule.route("allDetect.json", (request, response, params) -> {
            CommonDetectUtils.allDetect();
            return CacheManager.commonDetCache.asMap();
        });
        UIRule.route("databaseDetect.json", (request, response, params) -> CommonDetectUtils.databaseDetect());
        UIRule.route("serverMachineDetect.json", (request, response, params) -> CommonDetectUtils.serverMachineDetect());
        // message：提示；errorList：检测不通过的各项（类型,概要,详情）
        UIRule.route("buildPublicDetectFailedResult.json", (request, response, params) -> CommonDetectUtils.buildPublicDetectFailedResult(
                (String) params.get("message"), (List<String>) params.get("errorList")));
        UIRule.route("getDfh.json", (request, response, params) -> ServerMachineDetUtil.getDfh(
                MachineInfoManager.getInstance().getMachineInfoById((String) params.get("machineId"))));

        UIRule.route("libreofficeDet.json", (request, response, params) -> ScanForSystemIssues.libreofficeDet());
        UIRule.route("pdfDet.json", (request, response, params) -> ScanForSystemIssues.pdfDet());
        UIRule.route("chromeDet.json", (request, response, params) -> ScanForSystemIssues.chromeDet());
        UIRule.route("unzipDet.json", (request, response, params) -> ScanForSystemIssues.unzipDet());
        UIRule.route("tarDet.json", (request, response, params) -> ScanForSystemIssues.tarDet());
        UIRule.route("timezoneDet.json", (request, response, params) -> ScanForSystemIssues.timezoneDet());
        UIRule.route("detectServerTimezone.json", (request, response, params) -> ScanForSystemIssues.detectServerTimezone());
        UIRule.route("detectServerEncoding.json", (request, response, params) -> ScanForSystemIssues.detectServerEncoding());
    }
}
