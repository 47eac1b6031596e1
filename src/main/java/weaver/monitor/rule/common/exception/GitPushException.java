package weaver.monitor.rule.common.exception;

/**
 * 推送到 Git 远程仓库失败：被拒绝或 Git 接口出错
 */
public class GitPushException extends RuntimeException {

    public GitPushException(String message) {
        super(message);
    }
}
