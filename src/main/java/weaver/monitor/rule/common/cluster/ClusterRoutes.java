package weaver.monitor.rule.common.cluster;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

import com.alibaba.fastjson.JSON;

import weaver.monitor.bean.MonitorInfo;
import weaver.monitor.controller.MultipartFileParam;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.request.BatchAgentReq;
import weaver.monitor.rule.common.request.BatchUpdateReq;
import weaver.monitor.rule.common.request.DeleteAgentMachineIp;
import weaver.monitor.rule.common.request.MonitorConfigOptionsDTO;
import weaver.monitor.rule.common.request.MonitorVersionLogsReq;
import weaver.monitor.rule.common.serverOperation.MonitorAgentStatusHelper;
import weaver.monitor.rule.common.entity.MachineCheckInfo;
import weaver.monitor.rule.ui.UIRule;

/**
 * 集群的页面操作：添加 Linux / Windows 服务器（rc_createServer.json、rc_batchReportServer.json 等），代理的启停、
 * 巡检与登记（MonitorAgentService），代理与主程序的升级，服务 id 向代理的同步。
 */
@Component
public class ClusterRoutes {

    public ClusterRoutes() {
        // 添加 Linux 服务器
        UIRule.route("CreateSingleMachineCheck.json", (request, response, params) -> new CreateMachineCheck().CreateSingleMachineCheck(params, token(request)));
        UIRule.route("rc_createServer.json", (request, response, params) -> new CreateServerService().rcCreateServer(params, token(request)));
        UIRule.route("uploadBatchServer.json", (request, response, params) -> new CreateServerService().uploadBatchServer(request));
        UIRule.route("deleteBatchServer.json", (request, response, params) -> new CreateServerService().deleteBatchServer(params));
        UIRule.route("createBatchServer.json", (request, response, params) -> new CreateServerService().createBatchServer(params));
        UIRule.route("rc_batchReportServer.json", (request, response, params) -> new CreateServerService().batchReportServer(params, token(request)));
        UIRule.route("batchCreateServer.json", (request, response, params) -> new CreateServerService().batchCreateServer(
                str(params, "targetPage"), list(params.get("machineCheckInfos"), MachineCheckInfo.class), token(request)));
        UIRule.route("preCheck.json", (request, response, params) -> new CreateServerService().preCheck(
                list(params.get("machineCheckInfos"), MachineCheckInfo.class), str(params, "targetPage"), Boolean.parseBoolean(str(params, "isE10Install")), token(request)));
        UIRule.route("testConnect.json", (request, response, params) -> new CreateServerService().testConnect(str(params, "ip")));
        UIRule.route("checkPreInstall.json", (request, response, params) -> CreateServerService.checkPreInstall(str(params, "targetPage"), str(params, "ip")));
        UIRule.route("waitRobotConnect.json", (request, response, params) -> new CreateServerService().waitRobotConnect(str(params, "targetPage"), str(params, "ip")));
        UIRule.route("rc_logoutServer.json", (request, response, params) -> new CreateServerService().rcLogoutServer(params));
        UIRule.route("restartRobot.json", (request, response, params) -> new CreateServerService().restartRobot(str(params, "ip"),
                MachineInfoManager.getInstance().getMonitorDir(str(params, "ip"))));
        // 添加 Windows 服务器
        UIRule.route("rc_createWindowsServer.json", (request, response, params) -> new CreateServerWindowsService().rcCreateServer(params, token(request)));
        UIRule.route("windowsBatchReportServer.json", (request, response, params) -> new CreateServerWindowsService().windowsBatchReportServer(
                str(params, "targetPage"), list(params.get("machineCheckInfos"), MachineCheckInfo.class), token(request)));
        UIRule.route("checkRobotRegistered.json", (request, response, params) -> new CreateServerWindowsService().checkRobotRegistered(params));

        // 代理的启停、巡检与登记
        UIRule.route("startAgent.json", (request, response, params) -> new MonitorAgentService().startAgent(str(params, "ip")));
        UIRule.route("stopAgent.json", (request, response, params) -> new MonitorAgentService().stopAgent(str(params, "ip")));
        UIRule.route("startAgentAndWait.json", (request, response, params) -> new MonitorAgentService().startAgentAndWait(str(params, "ip")));
        UIRule.route("batchStartAgent.json", (request, response, params) -> new MonitorAgentService().batchStartAgent(bean(params, BatchAgentReq.class)));
        UIRule.route("batchStopAgent.json", (request, response, params) -> new MonitorAgentService().batchStopAgent(bean(params, BatchAgentReq.class)));
        UIRule.route("batchReStartAgent.json", (request, response, params) -> new MonitorAgentService().batchReStartAgent(bean(params, BatchAgentReq.class)));
        UIRule.route("checkAgentStatus.json", (request, response, params) -> new MonitorAgentService().checkAgentStatus());
        UIRule.route("checkAgentStatusForMonitor.json", (request, response, params) -> {
            new MonitorAgentService().checkAgentStatusForMonitor(list(params.get("monitors"), MonitorInfo.class), str(params, "targetPage"));
            return null;
        });
        UIRule.route("checkStop.json", (request, response, params) -> {
            new MonitorAgentService().checkStop(list(params.get("monitors"), MonitorInfo.class), str(params, "targetPage"));
            return null;
        });
        UIRule.route("checkWebsocket.json", (request, response, params) -> new MonitorAgentService().checkWebsocket(bean(params, MonitorInfo.class)));
        UIRule.route("batchUnregister.json", (request, response, params) -> new MonitorAgentService().batchUnregister((List) list(params.get("agents"), Map.class)));
        UIRule.route("clearLib.json", (request, response, params) -> new MonitorAgentService().clearLib(str(params, "ip")));
        UIRule.route("getAllData.json", (request, response, params) -> new MonitorAgentService().getAllData());
        UIRule.route("getPageMS.json", (request, response, params) -> new MonitorAgentService().getPageMS(str(params, "keyword"),
                Integer.valueOf(str(params, "page")), Integer.valueOf(str(params, "size"))));
        UIRule.route("getMasterInfo.json", (request, response, params) -> new MonitorAgentService().getMasterInfo());
        UIRule.route("updateAliasByIp.json", (request, response, params) -> new MonitorAgentService().updateAliasByIp(params));
        UIRule.route("deleteAgentMachineIp.json", (request, response, params) -> new MonitorAgentService().deleteAgentMachineIp(bean(params, DeleteAgentMachineIp.class)));
        UIRule.route("getVersionData.json", (request, response, params) -> new MonitorAgentService().getVersionData());
        UIRule.route("getMasterAndAgentVersionLog.json", (request, response, params) -> new MonitorAgentService().getMasterAndAgentVersionLog(bean(params, MonitorVersionLogsReq.class)));
        UIRule.route("checkAgentLose.json", (request, response, params) -> MonitorAgentStatusHelper.checkAgentLose(
                MachineInfoManager.getInstance().getMachineInfoByIp(str(params, "ip"))));

        // 代理与主程序的升级：分片上传升级包、校验、推送，以及代理 catalina.sh 的 JVM 参数
        UIRule.route("uploadAppendFile.json", (request, response, params) -> new MonitorAgentService().uploadAppendFile(filePart(params, request)));
        UIRule.route("mergeFileUpload.json", (request, response, params) -> new MonitorAgentService().mergeFileUpload(filePart(params, request)));
        UIRule.route("checkMD5.json", (request, response, params) -> new MonitorAgentService().checkMD5(filePart(params, request)));
        UIRule.route("getPackageMessage.json", (request, response, params) -> new MonitorAgentService().getPackageMessage(bean(params, BatchUpdateReq.class)));
        UIRule.route("updateAgentPackage.json", (request, response, params) -> new MonitorAgentService().updateAgentPackage(str(params, "fileName"),
                str(params, "sourceFilePath"), bool(params, "isMaster"), bool(params, "masterAndRobot"), bool(params, "isDocker")));
        UIRule.route("updateAgent.json", (request, response, params) -> new MonitorAgentService().updateAgent(params, str(params, "msg")));
        UIRule.route("batchUpdateAgent.json", (request, response, params) -> new MonitorAgentService().batchUpdateAgent(bean(params, BatchUpdateReq.class)));
        UIRule.route("getMonitorConfigOptions.json", (request, response, params) -> new MonitorAgentService().getMonitorConfigOptions(bean(params, MonitorConfigOptionsDTO.class)));
        UIRule.route("updateMonitorConfigOptions.json", (request, response, params) -> new MonitorAgentService().updateMonitorConfigOptions(bean(params, MonitorConfigOptionsDTO.class)));
        UIRule.route("addMonitorConfigOptions.json", (request, response, params) -> new MonitorAgentService().addMonitorConfigOptions(bean(params, MonitorConfigOptionsDTO.class)));
        UIRule.route("deleteMonitorConfigOptions.json", (request, response, params) -> new MonitorAgentService().deleteMonitorConfigOptions(bean(params, MonitorConfigOptionsDTO.class)));

        // 服务 id 同步到服务所在机器的代理
        UIRule.route("syncServerId.json", (request, response, params) -> {
            SyncServerIdService.syncServerId(str(params, "ip"), str(params, "serverName"), str(params, "serverPort"), str(params, "serverDir"), str(params, "serverId"));
            return null;
        });
        UIRule.route("syncServerInfo.json", (request, response, params) -> SyncServerIdService.syncServerInfo(bean(params, ServerInfo.class)));
        UIRule.route("allServerInfoSync.json", (request, response, params) -> {
            SyncServerIdService.allServerInfoSync(str(params, "ip"));
            return null;
        });
    }

    private static String token(HttpServletRequest request) {
        return request.getHeader("token");
    }

    private static MultipartFileParam filePart(Map<String, Object> params, HttpServletRequest request) {
        Map<String, Object> fields = new java.util.HashMap<>(params);
        fields.remove("file");
        MultipartFileParam part = bean(fields, MultipartFileParam.class);
        part.setFile((MultipartFile) request.getAttribute("file"));
        return part;
    }

    static String str(Map<String, Object> params, String name) {
        Object value = params.get(name);
        return value == null ? null : String.valueOf(value);
    }

    private static Boolean bool(Map<String, Object> params, String name) {
        return Boolean.valueOf(str(params, name));
    }

    static <T> T bean(Object value, Class<T> type) {
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    static <T> List<T> list(Object value, Class<T> type) {
        return JSON.parseArray(JSON.toJSONString(value), type);
    }
}
