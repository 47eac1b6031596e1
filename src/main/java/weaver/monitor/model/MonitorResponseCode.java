package weaver.monitor.model;

/**
 * 平台接口返回的错误码与提示。
 */
public enum MonitorResponseCode {
    ES_ERROR("500", "ES查询失败");

    private final String code;
    private final String message;

    MonitorResponseCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
