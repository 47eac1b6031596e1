package weaver.monitor.rule.common.ui.services;

import cn.hutool.core.map.MapUtil;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import weaver.monitor.bean.LoggingConfigVO;
import weaver.monitor.core.RuleScheduler;
import weaver.monitor.rule.common.ui.services.container.ContainerEnvService;
import weaver.monitor.rule.ui.UIRule;
import weaver.monitor.vo.container.OperationDeploymentVO;

/**
 * 页面操作（/&lt;操作名&gt;.json）对应的 ui.services 处理：业务数据库告警、中间件与 E10 授权、配置准备、
 * 配置项修改、日志管理、容器管理。请求参数名即方法的参数名。启动时登记业务数据库监控规则并初始化日志管理。
 */
@Component
public class ServicesRoutes implements ApplicationRunner {

    /**
     * 业务数据库监控规则的间隔（毫秒）
     */
    private static final long DB_MONITOR_INTERVAL = 60000L;

    private final RuleScheduler scheduler;

    public ServicesRoutes(RuleScheduler scheduler) {
        this.scheduler = scheduler;
        // 业务数据库告警
        UIRule.route("getOracleTableWarings.json", (request, response, params) -> OracleService.getOracleTableWarings());
        UIRule.route("getOracleUserMessageWarings.json", (request, response, params) -> OracleService.getOracleUserMessageWarings(MapUtil.getInt(params, "threshold")));
        UIRule.route("getOracleUsedPercentWarings.json", (request, response, params) -> OracleService.getOracleUsedPercentWarings());
        UIRule.route("getOracleTableTopWarings.json", (request, response, params) -> OracleService.getOracleTableTopWarings());
        UIRule.route("getSqlServerDBBackWarings.json", (request, response, params) -> SqlServerService.getSqlServerDBBackWarings());
        UIRule.route("getSqlServerLogNumWarings.json", (request, response, params) -> SqlServerService.getSqlServerLogNumWarings());
        UIRule.route("getSqlServerBigTableWarings.json", (request, response, params) -> SqlServerService.getSqlServerBigTableWarings());
        UIRule.route("checkDMAnalyzed.json", (request, response, params) -> DMService.checkDMAnalyzed(MapUtil.getInt(params, "day")));

        // 中间件授权
        UIRule.route("uploadLiceseFile.json", (request, response, params) -> new MidLicenseService().uploadLiceseFile(request, params));
        UIRule.route("checkAllLicenseInfo.json", (request, response, params) -> new MidLicenseService().checkAllLicenseInfo());
        UIRule.route("getAllLicenseInfo.json", (request, response, params) -> new MidLicenseService().getAllLicenseInfo());
        UIRule.route("getLicenseInfoList.json", (request, response, params) -> new MidLicenseService().getLicenseInfoList(params));
        UIRule.route("pushMidLicense.json", (request, response, params) -> new MidLicenseService().pushMidLicense(MapUtil.getStr(params, "machineIp")));
        UIRule.route("pushMicroLicense.json", (request, response, params) -> new MidLicenseService().pushMicroLicense(MapUtil.getStr(params, "taskId"), MapUtil.getStr(params, "machineIp")));

        // E10 授权
        UIRule.route("getLicenseInfoMsg.json", (request, response, params) -> new LicenseService().getLicenseInfoMsg());
        UIRule.route("getLicenseCode.json", (request, response, params) -> new LicenseService().getLicenseCodeByService());
        UIRule.route("getLicenseExpireDate.json", (request, response, params) -> new LicenseService().getLicenseExpireDate());
        UIRule.route("checkLicenseInfo.json", (request, response, params) -> new LicenseService().checkLicenseInfo());
        UIRule.route("exportLicenseMsgForWec.json", (request, response, params) -> new LicenseService().exportLicenseMsgForWec());
        UIRule.route("getModulelLicenseMsg.json", (request, response, params) ->
                new LicenseService().getModulelLicenseMsg(MapUtil.getStr(params, "currentPageStr"), MapUtil.getStr(params, "pageSizeStr"), MapUtil.getStr(params, "type")));
        UIRule.route("fuzzySearchLicenseModuleForNormal.json", (request, response, params) ->
                new LicenseService().fuzzySearchLicenseModuleForNormal(MapUtil.getStr(params, "currentPageStr"), MapUtil.getStr(params, "pageSizeStr"), MapUtil.getStr(params, "moduleName")));
        UIRule.route("fuzzySearchLicenseModuleForFB.json", (request, response, params) ->
                new LicenseService().fuzzySearchLicenseModuleForFB(MapUtil.getStr(params, "currentPageStr"), MapUtil.getStr(params, "pageSizeStr"), MapUtil.getStr(params, "moduleFlag")));
        UIRule.route("cloudStoreLicenseFuzzy.json", (request, response, params) -> new LicenseService().cloudStoreLicenseFuzzy(MapUtil.getStr(params, "name")));
        UIRule.route("licenseWarringMessage.json", (request, response, params) -> new LicenseService().licenseWarringMessage());
        // uploadLicense.json 是 LicenseUtil.uploadLicense（把已保存的授权交给安全服务），这里是上传授权文件
        UIRule.route("uploadLicenseFile.json", (request, response, params) -> new LicenseService().uploadLicense(request));
        UIRule.route("getZxbsArray.json", (request, response, params) -> new LicenseService().getZxbsArray());
        UIRule.route("getZxbsArrayDocker.json", (request, response, params) -> new LicenseService().getZxbsArrayDocker());
        UIRule.route("checkZxbsExist.json", (request, response, params) -> LicenseService.checkZxbsExist());
        UIRule.route("handlerZxbs.json", (request, response, params) -> LicenseService.handlerZxbs());
        UIRule.route("startInitZxbsModule.json", (request, response, params) -> new LicenseService().startInitZxbsModule(MapUtil.getStr(params, "smId")));
        UIRule.route("startInitZxbsModuleDocker.json", (request, response, params) -> new LicenseService().startInitZxbsModuleDocker(MapUtil.getStr(params, "smId")));
        UIRule.route("zxFastInstallInitStart.json", (request, response, params) -> LicenseService.zxFastInstallInitStart());
        UIRule.route("zxFastInstallFlag.json", (request, response, params) -> LicenseService.zxFastInstallFlag());
        UIRule.route("getMachineIPTags.json", (request, response, params) -> new LicenseService().getMachineIPTags());
        UIRule.route("getAllServerIpAndServicesName.json", (request, response, params) -> new LicenseService().getAllServerIpAndServicesName());
        UIRule.route("getMachineServerInfo.json", (request, response, params) -> new LicenseService().getMachineServerInfo(MapUtil.getStr(params, "machine_id")));

        // 安装、升级时的配置准备
        UIRule.route("setNacosNeedProp.json", (request, response, params) ->
                new NacosService().setNacosNeedProp(MapUtil.getStr(params, "taskId"), MapUtil.getStr(params, "fileName"), params.get("isInit") == null ? 1 : MapUtil.getInt(params, "isInit")));
        UIRule.route("migrateNacos.json", (request, response, params) -> new NacosService().migrateNacos(MapUtil.getStr(params, "nacosPath")));
        UIRule.route("updateNacos.json", (request, response, params) -> {
            new NacosService().updateNacos(MapUtil.getStr(params, "taskId"));
            return true;
        });
        UIRule.route("isChanged.json", (request, response, params) ->
                new NacosService().isChanged(MapUtil.getStr(params, "fileName"), MapUtil.getStr(params, "key"), MapUtil.getStr(params, "customerValue")));

        // 配置项修改
        UIRule.route("getCommonOptions.json", (request, response, params) -> ConfigManageService.getInstance().getCommonOptions(params));
        UIRule.route("oldPassVerify.json", (request, response, params) -> ConfigManageService.getInstance().oldPassVerify(params));
        UIRule.route("getValueByServer.json", (request, response, params) -> ConfigManageService.getInstance().getValueByServer(MapUtil.getStr(params, "serverId")));
        UIRule.route("getOptionsByServers.json", (request, response, params) -> ConfigManageService.getInstance().getOptionsByServers(MapUtil.getStr(params, "serverIds")));
        UIRule.route("getValueNoServer.json", (request, response, params) -> ConfigManageService.getInstance().getValueNoServer(MapUtil.getStr(params, "ip")));
        UIRule.route("modifyConfig.json", (request, response, params) ->
                ConfigManageService.getInstance().modifyConfig(MapUtil.getStr(params, "configOptionName"), MapUtil.getStr(params, "value"), MapUtil.getStr(params, "serverId")));
        UIRule.route("modifyConfigByPath.json", (request, response, params) ->
                ConfigManageService.getInstance().modifyConfigByPath(MapUtil.getStr(params, "configOptionName"), MapUtil.getStr(params, "value"), MapUtil.getStr(params, "filePath"), MapUtil.getStr(params, "ip")));
        UIRule.route("modifyConfigNacos.json", (request, response, params) ->
                ConfigManageService.getInstance().modifyConfigNacos(MapUtil.getStr(params, "configOptionName"), MapUtil.getStr(params, "value")));
        UIRule.route("modifyConfigNoServer.json", (request, response, params) -> params.get("installlPath") == null
                ? ConfigManageService.getInstance().modifyConfigNoServer(MapUtil.getStr(params, "configOptionName"), MapUtil.getStr(params, "value"), MapUtil.getStr(params, "ip"))
                : ConfigManageService.getInstance().modifyConfigNoServer(MapUtil.getStr(params, "configOptionName"), MapUtil.getStr(params, "value"), MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "installlPath")));

        // 日志级别、日志清理、日志文件
        UIRule.route("saveLoggingConfig.json", (request, response, params) -> LogManagementService.getInstance().saveLoggingConfig(loggingConfig(params)));
        UIRule.route("deleteLoggingConfig.json", (request, response, params) -> LogManagementService.getInstance().deleteLoggingConfig(loggingConfig(params)));
        UIRule.route("loggingConfigPage.json", (request, response, params) -> LogManagementService.getInstance().loggingConfigPage());
        UIRule.route("updateWaringSetting.json", (request, response, params) -> LogManagementService.getInstance().updateWaringSetting(MapUtil.getStr(params, "openStatus")));
        UIRule.route("getDbUserNamesAsyn.json", (request, response, params) -> LogManagementService.getInstance().getDbUserNamesAsyn());
        UIRule.route("getAllLogManagerMsg.json", (request, response, params) -> LogManagementService.getInstance().getAllLogManagerMsg(params));
        UIRule.route("updateAllLogManagerMsg.json", (request, response, params) ->
                LogManagementService.getInstance().updateAllLogManagerMsg(MapUtil.getStr(params, "clearTime"), MapUtil.getStr(params, "clearTimeRange")));
        UIRule.route("updateEnable.json", (request, response, params) -> LogManagementService.getInstance().updateEnable(params));
        UIRule.route("editLogManageInfo.json", (request, response, params) -> LogManagementService.getInstance().editLogManageInfo(params));
        UIRule.route("getLogManagerByCon.json", (request, response, params) -> LogManagementService.getInstance().getLogManagerByCon(params));
        UIRule.route("setDiskInfo.json", (request, response, params) -> LogManagementService.getInstance().setDiskInfo(params));
        UIRule.route("getLogFiles.json", (request, response, params) -> LogManagementService.getInstance().getLogFiles(params));
        UIRule.route("delLogFiles.json", (request, response, params) -> LogManagementService.getInstance().delLogFiles(params));
        UIRule.route("getLocalLogsByCon.json", (request, response, params) ->
                LogManagementService.getInstance().getLocalLogsByCon(MapUtil.getStr(params, "logPath"), MapUtil.getStr(params, "fileName")));

        // 容器管理
        UIRule.route("getContainerDeploymentList.json", (request, response, params) -> ContainerEnvService.getInstance().getContainerDeploymentList());
        UIRule.route("getAroundServerDeploymentList.json", (request, response, params) ->
                ContainerEnvService.getInstance().getAroundServerDeploymentList(MapUtil.getStr(params, "serverType")));
        UIRule.route("getVmDeploymentList.json", (request, response, params) -> params.get("serverNames") == null
                ? ContainerEnvService.getVmDeploymentList(MapUtil.getStr(params, "serverType"))
                : ContainerEnvService.getVmDeploymentList(strings(params, "serverNames")));
        UIRule.route("getOperationVmServerList.json", (request, response, params) ->
                ContainerEnvService.getInstance().getOperationVmServerList(MapUtil.getStr(params, "serverName"), MapUtil.getStr(params, "operation")));
        UIRule.route("batchCheckDeploymentHealth.json", (request, response, params) -> {
            ContainerEnvService.getInstance().batchCheckDeploymentHealth(MapUtil.getStr(params, "targetPage"), strings(params, "serverNames"));
            return true;
        });
        UIRule.route("batchCheckVmHealth.json", (request, response, params) -> {
            ContainerEnvService.getInstance().batchCheckVmHealth(MapUtil.getStr(params, "targetPage"), strings(params, "serverNames"));
            return true;
        });
        UIRule.route("startDeployment.json", (request, response, params) ->
                ContainerEnvService.getInstance().batchStartDeployments(MapUtil.getStr(params, "targetPage"), deployments(params, "startDeploymentVOList")));
        UIRule.route("stopDeployment.json", (request, response, params) ->
                ContainerEnvService.getInstance().batchStopDeployments(MapUtil.getStr(params, "targetPage"), deployments(params, "stopDeploymentVOList")));
        UIRule.route("changeDeployment.json", (request, response, params) ->
                ContainerEnvService.getInstance().batchChangeDeployments(MapUtil.getStr(params, "targetPage"), deployments(params, "changeDeploymentVOList")));
        UIRule.route("restart.json", (request, response, params) -> {
            ContainerEnvService.restart(MapUtil.getStr(params, "serverName"));
            return true;
        });
        UIRule.route("restartPods.json", (request, response, params) ->
                ContainerEnvService.getInstance().restartPods(MapUtil.getStr(params, "targetPage"), strings(params, "serverList")));
        UIRule.route("getDeploymentDetail.json", (request, response, params) -> ContainerEnvService.getInstance().getDeploymentDetail(MapUtil.getStr(params, "serverName")));
        UIRule.route("getDeployYaml.json", (request, response, params) -> ContainerEnvService.getInstance().getDeployYaml(MapUtil.getStr(params, "serverName")));
        UIRule.route("getPodYaml.json", (request, response, params) -> ContainerEnvService.getInstance().getPodYaml(MapUtil.getStr(params, "podName")));
    }

    /**
     * 启动时：登记业务数据库监控规则；日志管理初始化（10秒后扫描并登记各服务的日志目录）
     */
    @Override
    public void run(ApplicationArguments args) {
        scheduler.schedule(new DbMonitorRule(), DB_MONITOR_INTERVAL);
        LogManagementService.getInstance();
    }

    /**
     * 列表参数：JSON 数组，或以逗号分隔的文本
     */
    private static List<String> strings(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof List) {
            return JSON.parseArray(JSON.toJSONString(value), String.class);
        }
        return value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.toString().split(",")));
    }

    private static List<OperationDeploymentVO> deployments(Map<String, Object> params, String key) {
        return JSON.parseArray(JSON.toJSONString(params.get(key)), OperationDeploymentVO.class);
    }

    private static LoggingConfigVO loggingConfig(Map<String, Object> params) {
        return JSON.parseObject(JSON.toJSONString(params), LoggingConfigVO.class);
    }
}
