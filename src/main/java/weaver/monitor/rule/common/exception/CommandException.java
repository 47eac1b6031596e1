package weaver.monitor.rule.common.exception;

/**
 * 系统命令以不允许的退出码结束
 */
public class CommandException extends RuntimeException {

    public CommandException(String message) {
        super(message);
    }
}
