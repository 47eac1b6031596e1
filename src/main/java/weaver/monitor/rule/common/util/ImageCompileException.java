package weaver.monitor.rule.common.util;

/**
 * 镜像构建、保存、加载或推送失败。message 为给用户看的摘要，detail 为命令、退出码与输出尾部等排查信息。
 */
public class ImageCompileException extends RuntimeException {

    private final String detail;

    public ImageCompileException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public ImageCompileException(String message, String detail, Throwable cause) {
        super(message, cause);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
