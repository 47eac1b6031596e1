package weaver.monitor.rule.common.commondetect.response;

import lombok.Data;

/**
 * 检测方法的结果：是否通过、说明和结果数据（如 error、warning 两个列表）
 */
@Data
public class MethodResultDTO<T> {
    private boolean success;
    private String message;
    private T data;

    private MethodResultDTO(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> MethodResultDTO<T> buildSuccess(String message) {
        return new MethodResultDTO<>(true, message, null);
    }

    public static <T> MethodResultDTO<T> buildSuccess(String message, T data) {
        return new MethodResultDTO<>(true, message, data);
    }

    public static <T> MethodResultDTO<T> buildFailed(String message) {
        return new MethodResultDTO<>(false, message, null);
    }

    public static <T> MethodResultDTO<T> buildFailed(String message, T data) {
        return new MethodResultDTO<>(false, message, data);
    }
}
