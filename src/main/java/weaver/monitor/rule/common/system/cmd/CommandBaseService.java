/*
 * Asks a remote agent at a given IP, through HttpClient.doPostSecurityByIp against the
 * e-monitor-robot-server service, for its command list or for a page of real-time command logs.
 * Both methods apply the same checks: an empty reply or a status of 0 is logged and becomes a
 * BaseException with code "500". Otherwise the data field is mapped onto CommandInfo types.
 */
package weaver.monitor.rule.common.system.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.entity.cmd.CommandInfo;
import weaver.monitor.vo.dto.PageResult;

public class CommandBaseService {
    private static Logger logger = Logger.getLogger(CommandBaseService.class);

    public static List<CommandInfo> getOtherCommands(String ip) {
        // The two numeric arguments are 600,000 ms (10 * 60 * 1000) and 5,000 ms (5 * 1000), and
        // the request body is an empty map.
        String getAllCommands = HttpClient.doPostSecurityByIp("getAllCommands", "e-monitor-robot-server", ip, new HashMap<>(), 10 * 60 * 1000, 5 * 1000);
        if (StringUtils.isEmpty(getAllCommands)) {
            logger.error(ip + "代理失联", new RuntimeException());
            throw new BaseException("500", ip + "代理失联");
        }

        JSONObject jsonObject = JSON.parseObject(getAllCommands);
        // getInteger returns an Integer. If the reply has no status, unboxing into int throws
        // NullPointerException, and any value other than 0 counts as success.
        int status = jsonObject.getInteger("status");
        if (status == 0) {
            logger.error(ip + "代理异常", new RuntimeException());
            throw new BaseException("500", ip + "代理异常");
        }
        // data must be a JSON array, and each element becomes one CommandInfo.
        return jsonObject.getJSONArray("data").toJavaList(CommandInfo.class);
    }

    /**
     * @param ip
     * @param page     页数
     * @param pageSize 1页数多少
     * @return
     */
    public static PageResult<CommandInfo> getOtherRealTimeCmdLogs(String ip, int page, int pageSize) {
        // page and pageSize are forwarded unchanged, with no range check.
        Map<String, Object> rqParam = new HashMap<>();
        rqParam.put("page", page);
        rqParam.put("pageSize", pageSize);
        //getRealTimeCmdLogs
        String getAllCommands = HttpClient.doPostSecurityByIp("getRealTimeCmdLogs", "e-monitor-robot-server", ip, rqParam, 10 * 60 * 1000, 5 * 1000);
        if (StringUtils.isEmpty(getAllCommands)) {
            logger.error(ip + "代理失联", new RuntimeException());
            throw new BaseException("500", ip + "代理失联");
        }

        JSONObject jsonObject = JSON.parseObject(getAllCommands);
        int status = jsonObject.getInteger("status");
        if (status == 0) {
            logger.error(ip + "代理异常", new RuntimeException());
            throw new BaseException("500", ip + "代理异常");
        }

        // The anonymous TypeReference subclass keeps the generic parameter, so the data object
        // maps to a PageResult of CommandInfo rather than of plain JSON objects.
        return jsonObject.getJSONObject("data").toJavaObject(new TypeReference<PageResult<CommandInfo>>() {
        });
    }


}
