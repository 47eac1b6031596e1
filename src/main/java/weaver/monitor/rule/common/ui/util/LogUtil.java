package weaver.monitor.rule.common.ui.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weaver.monitor.rule.common.constant.InstallConstant;

/**
 * Writes the install and maintenance logs. Each log name is one file,
 * InstallConstant.PACKAGE_PATH + "logs/" + name + ".log" (a name such as "fail/x" makes a sub
 * folder); the messages of the pages point users at these files.
 */
public class LogUtil {

    /** 不指定日志名时写入的日志 */
    private static final String DEFAULT_LOG = "install";

    /** last time each log name and message was written, for writeLog with an interval */
    private static final Map<String, Long> LAST_WRITTEN = new ConcurrentHashMap<>();

    public static void writeLog(String msg) {
        writeLog(DEFAULT_LOG, "", msg);
    }

    public static void writeLog(String logName, String msg) {
        writeLog(logName, "", msg);
    }

    /**
     * mark names what the line is about, such as a machine id; a blank mark is left out.
     */
    public static void writeLog(String logName, String mark, String msg) {
        String prefix = mark == null || mark.isEmpty() ? "" : "[" + mark + "] ";
        write(logName, prefix + msg);
    }

    /**
     * The same message in the same log is written at most once per interval milliseconds, so a
     * check repeated in a loop does not flood the file.
     */
    public static void writeLog(String logName, String mark, String msg, int interval) {
        long now = System.currentTimeMillis();
        String key = logName + "\n" + mark + "\n" + msg;
        Long last = LAST_WRITTEN.get(key);
        if (last != null && now - last < interval) {
            return;
        }
        LAST_WRITTEN.put(key, now);
        writeLog(logName, mark, msg);
    }

    /**
     * 按ip标记写入日志
     */
    public static void writeLogForIp(String logName, String ip, String msg) {
        writeLog(logName, ip, msg);
    }

    public static void writeErrorLog(String msg, Throwable e) {
        writeErrorLog(DEFAULT_LOG, msg, e);
    }

    /**
     * Writes the message and the exception's stack trace to the named log.
     */
    public static void writeErrorLog(String logName, String msg, Throwable e) {
        StringWriter trace = new StringWriter();
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        write(logName, "[ERROR] " + msg + (e == null ? "" : e.getMessage() + System.lineSeparator() + trace));
    }

    private static synchronized void write(String logName, String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + text + System.lineSeparator();
        Path file = Paths.get(InstallConstant.PACKAGE_PATH + "logs" + File.separator + logName + ".log");
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // 日志文件写不了时输出到控制台，不影响业务
            System.err.print(line);
        }
    }
}
