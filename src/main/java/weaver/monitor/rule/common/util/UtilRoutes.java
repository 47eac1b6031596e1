package weaver.monitor.rule.common.util;

import cn.hutool.core.map.MapUtil;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 安装前检查（文件、目录、内存、端口）、ES 安装目录的磁盘写入速度检测、服务配置的安装与升级、文件下载的页面操作。请求参数名即方法的参数名。
 */
@Component
public class UtilRoutes {

    public UtilRoutes() {
        UIRule.route("fileExistsCheck.json", (request, response, params) -> CheckUtil.fileExistsCheck(MapUtil.getStr(params, "machineId"), MapUtil.getStr(params, "fileFullPath")));
        UIRule.route("dirsCheck.json", (request, response, params) -> CheckUtil.dirsCheck(strings(params, "machineIds"), MapUtil.getStr(params, "dirPath")));
        UIRule.route("dirEmptyCheck.json", (request, response, params) -> CheckUtil.dirEmptyCheck(MapUtil.getStr(params, "machineId"), MapUtil.getStr(params, "dirPath")));
        UIRule.route("memCheck.json", (request, response, params) -> CheckUtil.memCheck(strings(params, "serverNames"), MapUtil.getStr(params, "machineId"), MapUtil.getStr(params, "taskId")));
        UIRule.route("portCheck.json", (request, response, params) -> CheckUtil.portCheck(MapUtil.getStr(params, "ip"), MapUtil.getInt(params, "port")));
        UIRule.route("dirAvailableCheck.json", (request, response, params) -> CheckUtil.dirAvailableCheck(MapUtil.getStr(params, "path")));
        UIRule.route("isPortOpen.json", (request, response, params) -> CheckUtil.isPortOpen(MapUtil.getStr(params, "host"), MapUtil.getInt(params, "port")));

        UIRule.route("performDiskCheck.json", (request, response, params) -> DiskCheckUtil.performDiskCheck(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "esInstallPath")));
        UIRule.route("checkDiskCompliance.json", (request, response, params) -> DiskCheckUtil.checkDiskCompliance(MapUtil.getStr(params, "ip"), MapUtil.getStr(params, "esInstallPath")));

        UIRule.route("install.json", (request, response, params) ->
                ConfigProcess.getInstance().install(MapUtil.getStr(params, "taskId"), MapUtil.getStr(params, "configName"), MapUtil.getBool(params, "isInit", false)));
        UIRule.route("upgrade.json", (request, response, params) -> ConfigProcess.getInstance().upgrade(MapUtil.getStr(params, "workDir")));
        UIRule.route("getUnknownConfig.json", (request, response, params) -> ConfigProcess.getUnknownConfig());
        UIRule.route("isServerHadInstall.json", (request, response, params) -> ConfigProcess.isServerHadInstall(MapUtil.getStr(params, "serverName")));
        UIRule.route("downloadFile.json", (request, response, params) ->
                HttpDownloadUtil.downloadFile(MapUtil.getStr(params, "fileUrl"), MapUtil.getStr(params, "saveDir"), MapUtil.getStr(params, "targetPage")));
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
}
