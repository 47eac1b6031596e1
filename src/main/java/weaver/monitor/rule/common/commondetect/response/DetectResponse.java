package weaver.monitor.rule.common.commondetect.response;

import com.alibaba.fastjson.JSONObject;

/**
 * 检测结果返回给页面的应答：status 0 表示检测不通过，message 为提示内容
 */
public class DetectResponse {

    private DetectResponse() {
    }

    public static JSONObject failed(String message) {
        JSONObject res = new JSONObject();
        res.put("status", 0);
        res.put("message", message);
        return res;
    }
}
