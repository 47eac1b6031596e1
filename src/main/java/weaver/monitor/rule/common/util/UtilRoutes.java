package weaver.monitor.rule.common.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import weaver.monitor.rule.ui.UIRule;

/**
 * 安装前检查（文件、目录、内存、端口）与 ES 安装目录的磁盘写入速度检测的页面操作。请求参数名即方法的参数名。
 */
@Component
public class UtilRoutes {

    public UtilRoutes() {
        UIRule.route("fileExistsCheck.json", (request, response, params) -> CheckUtil.fileExistsCheck(str(params, "machineId"), str(params, "fileFullPath")));
        UIRule.route("dirsCheck.json", (request, response, params) -> CheckUtil.dirsCheck(strings(params, "machineIds"), str(params, "dirPath")));
        UIRule.route("dirEmptyCheck.json", (request, response, params) -> CheckUtil.dirEmptyCheck(str(params, "machineId"), str(params, "dirPath")));
        UIRule.route("memCheck.json", (request, response, params) -> CheckUtil.memCheck(strings(params, "serverNames"), str(params, "machineId"), str(params, "taskId")));
        UIRule.route("portCheck.json", (request, response, params) -> CheckUtil.portCheck(str(params, "ip"), num(params, "port")));
        UIRule.route("dirAvailableCheck.json", (request, response, params) -> CheckUtil.dirAvailableCheck(str(params, "path")));
        UIRule.route("isPortOpen.json", (request, response, params) -> CheckUtil.isPortOpen(str(params, "host"), num(params, "port")));

        UIRule.route("performDiskCheck.json", (request, response, params) -> DiskCheckUtil.performDiskCheck(str(params, "ip"), str(params, "esInstallPath")));
        UIRule.route("checkDiskCompliance.json", (request, response, params) -> DiskCheckUtil.checkDiskCompliance(str(params, "ip"), str(params, "esInstallPath")));
    }

    private static String str(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value == null ? null : value.toString();
    }

    private static int num(Map<String, Object> params, String key) {
        Object value = params.get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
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
