package weaver.monitor.rule.common.util;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;

/**
 * 远程HTTP请求工具类
 *
 */
public final class RemoteHttpUtils {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private RemoteHttpUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 远程获取HTTP数据
     *
     * @param url         请求URL
     * @param machineInfo 机器信息
     * @return 响应数据
     */
    public static String remoteGetHttp(String url, MachineInfo machineInfo) {
        // A local request uses a 5000 ms timeout; the remote relay allows 60 s for each of its two
        // timeouts. Remote failures are printed and null is returned, never thrown.
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 本地HTTP请求
            return HttpUtil.get(url, 5000);
        } else {
            // 远程HTTP请求
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("url", url);
            String response = HttpClient.doPostSecurity("getHttp", "e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 60 * 1000, 60 * 1000);

            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    return (String) result.get("data");
                } else {
                    new BaseException("500", machineInfo.getIp() + "代理异常").printStackTrace();
                    return null;
                }
            } else {
                new BaseException("500", machineInfo.getIp() + "代理失联").printStackTrace();
                return null;
            }
        }
    }

    /**
     * Results are keyed by URL. Locally the URLs are fetched one after another with 5 s each, so n
     * URLs can take up to n × 5 s. Remotely it is one relay call, returning null on failure.
     */
    public static Map<String, String> remoteBatchGetHttp(List<String> urls, MachineInfo machineInfo) {
        Map<String, String> rs = new HashMap<>();
        if (MachineInfoManager.getInstance().isMasterMonitor(machineInfo.getId())) {
            // 本地HTTP请求
            for (String url : urls) {
                String itemRs = HttpUtil.get(url, 5000);
                rs.put(url, itemRs);
            }
            return rs;
        } else {
            // 远程HTTP请求
            Map<String, Object> paramMap = new HashMap<>();
            // The list is put into the parameters as is; tcps, by contrast, sends a JSON string.
            paramMap.put("urls", urls);
            String response = HttpClient.doPostSecurity("batchGetHttp", "e-monitor-robot-server",
                    machineInfo.getIp(), paramMap, 60 * 1000, 60 * 1000);

            if (StringUtils.isNotEmpty(response)) {
                JSONObject result = JSON.parseObject(response);
                Integer status = (Integer) result.get("status");
                if (status == 1) {
                    // The parsed data object is returned directly as the map.
                    Map<String, String> dataMap = (Map<String, String>) result.get("data");
                    return dataMap;
                } else {
                    new BaseException("500", machineInfo.getIp() + "代理异常").printStackTrace();
                    return null;
                }
            } else {
                new BaseException("500", machineInfo.getIp() + "代理失联").printStackTrace();
                return null;
            }
        }
    }
}
