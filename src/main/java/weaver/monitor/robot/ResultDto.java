package weaver.monitor.robot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.monitor.rule.common.cluster.MonitorAgentService;

/**
 * 代理应答 {"status":1 成功 / 0 失败, "msg":说明, "data":结果} 的解析结果。
 */
public class ResultDto extends MonitorAgentService.ResultDto {

    public ResultDto(boolean success, String msg, Object data) {
        super(success, msg, data);
    }

    /**
     * 没有应答或应答不是 JSON 对象时为失败；status 为 1 时为成功，msg 没有时取 message。
     */
    public static ResultDto checkrespon(String respon) {
        if (respon == null || respon.trim().isEmpty()) {
            return new ResultDto(false, "代理无响应", null);
        }
        JSONObject json;
        try {
            json = JSON.parseObject(respon);
        } catch (Exception e) {
            return new ResultDto(false, respon, null);
        }
        if (json == null) {
            return new ResultDto(false, respon, null);
        }
        String msg = json.containsKey("msg") ? json.getString("msg") : json.getString("message");
        return new ResultDto(Integer.valueOf(1).equals(json.getInteger("status")), msg, json.get("data"));
    }
}
