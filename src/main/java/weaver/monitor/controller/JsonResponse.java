package weaver.monitor.controller;

import lombok.Data;

/**
 * 页面请求的应答：成功码 0，失败码 -2。
 */
@Data
public class JsonResponse {
    private boolean success;
    private int code;
    private Object data;
}
