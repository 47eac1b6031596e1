package weaver.monitor.log;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import weaver.monitor.common.RuntimeUtil;

/**
 * 建分类日志：类型 type 的日志追加写入 &lt;平台根目录&gt;/log/&lt;type 的文件名&gt;.log。
 */
public class LoggerUtil {
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%thread] %msg%n";

    public static synchronized Logger createNewTypeLog(LoggerType type) {
        String name = "weaver.monitor.log." + type.getFileName();
        org.slf4j.Logger slf4jLogger = LoggerFactory.getLogger(name);
        if (slf4jLogger instanceof ch.qos.logback.classic.Logger) {
            ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) slf4jLogger;
            if (logger.getAppender(name) == null) {
                LoggerContext context = logger.getLoggerContext();
                PatternLayoutEncoder encoder = new PatternLayoutEncoder();
                encoder.setContext(context);
                encoder.setPattern(PATTERN);
                encoder.setCharset(StandardCharsets.UTF_8);
                encoder.start();
                FileAppender<ILoggingEvent> appender = new FileAppender<>();
                appender.setContext(context);
                appender.setName(name);
                appender.setFile(new File(RuntimeUtil.getMonitorPath(), "log" + File.separator + type.getFileName() + ".log").getAbsolutePath());
                appender.setEncoder(encoder);
                appender.start();
                logger.addAppender(appender);
            }
        }
        return Logger.getLogger(name);
    }
}
