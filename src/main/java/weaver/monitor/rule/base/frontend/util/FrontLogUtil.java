package weaver.monitor.rule.base.frontend.util;

import weaver.monitor.log.Logger;

/**
 * 前端升级日志
 */
public class FrontLogUtil {
    private static final Logger logger = Logger.getLogger(FrontLogUtil.class);

    private FrontLogUtil() {
    }

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    /**
     * 以 debug 级别记录调用方的调用栈，便于追查是谁触发了刷新
     */
    public static void printStackTrace() {
        StringBuilder stack = new StringBuilder("调用栈：");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for (int i = 2; i < elements.length; i++) {
            stack.append("\n\tat ").append(elements[i]);
        }
        logger.debug(stack.toString());
    }
}
