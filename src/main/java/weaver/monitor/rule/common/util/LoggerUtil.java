package weaver.monitor.rule.common.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.helpers.MessageFormatter;

import cn.hutool.core.io.FileUtil;
import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.constant.LogType;

/**
 * 业务代码的日志：信息与错误写入平台日志；业务日志另按类型追加到 ConfigPath.BIZ_LOG 下的
 * &lt;类型小写&gt;.log（如 image.log），同时写入平台日志。消息中的 {} 依次由参数替换。
 */
public class LoggerUtil {

    private static final Logger logger = Logger.getLogger(LoggerUtil.class);

    public static void writeInfoLog(String msg, Object... args) {
        logger.info(msg, args);
    }

    public static void writeErrorLog(Throwable e, String msg, Object... args) {
        logger.error(format(msg, args), e);
    }

    public static void writeBizLog(LogType type, String msg, Object... args) {
        String text = format(msg, args);
        logger.info("[{}] {}", type, text);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text + System.lineSeparator();
        File file = new File(ConfigPath.BIZ_LOG, String.valueOf(type).toLowerCase() + ".log");
        synchronized (LoggerUtil.class) {
            FileUtil.appendString(line, file, StandardCharsets.UTF_8);
        }
    }

    private static String format(String msg, Object... args) {
        return MessageFormatter.arrayFormat(msg, args).getMessage();
    }
}
