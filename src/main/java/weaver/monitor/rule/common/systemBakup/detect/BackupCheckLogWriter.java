package weaver.monitor.rule.common.systemBakup.detect;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import weaver.monitor.rule.common.commondetect.constant.ConfigPath;

/**
 * 备份巡检日志写入工具
 * <p>
 * 目录固定：{@link ConfigPath#BIZ_LOG}backup_check/
 * 文件命名：backup_check_yyyyMMddHHmmss_{detectId}.log
 * 日志格式：
 * [2026-06-09 03:05:21][INFO][abc123][base][192.168.1.10] 开始运行
 * [2026-06-09 03:05:49][ERROR][abc123][db_query][192.168.1.10] 无法连接数据库，ip：192.168.1.10
 * <p>
 * 使用示例：
 * BackupCheckLogWriter logger = new BackupCheckLogWriter(detectId);
 * logger.info("base", "192.168.1.10", "开始运行");
 * logger.error("db_query", "192.168.1.10", "无法连接数据库，ip：{}", ip);
 */
public final class BackupCheckLogWriter implements Closeable {

    /**
     * 当前检测批次ID
     */
    private final String detectId;

    /**
     * 当前文件全路径
     */
    private final String logPath;

    /**
     * 当前文件写入流
     */
    private final BufferedWriter writer;

    /**
     * 写入同步锁
     * <p>
     * 同一个检测批次内，多个线程都可能写日志。
     */
    private final Object lock = new Object();

    /**
     * 每个批次固定创建一个日志文件。
     *
     * @param detectId 检测批次ID
     */
    public BackupCheckLogWriter(String detectId) {
        // A blank id is rejected because it becomes part of the file name and is stamped into
        // every line.
        if (StrUtil.isBlank(detectId)) {
            throw new IllegalArgumentException("detectId is blank");
        }
        this.detectId = detectId;

        //日志目录
        String dir = ConfigPath.BIZ_LOG + "backup_check" + File.separator;
        //创建目录
        FileUtil.mkdir(dir);

        //获取当前时间
        String ts = DateUtil.format(new Date(), "yyyyMMddHHmmss");
        //拼接日志文件路径
        logPath = dir + "backup_check_" + ts + "_" + detectId + ".log";
        //创建文件
        FileUtil.touch(logPath);

        // The file name uses a seconds timestamp, so two writers with the same detectId in the
        // same second share one file. Opening in append mode keeps both writers' lines. An open
        // failure is thrown here, unlike write failures, so no instance exists without a stream.
        try {
            //定义输出流
            writer = new BufferedWriter(new OutputStreamWriter(
                    //以追加方式创建文件输出流
                    new FileOutputStream(logPath, true),
                    //指定UTF-8 编码写入中文字符
                    StandardCharsets.UTF_8)
            );
        } catch (Exception e) {
            throw new IllegalStateException("open log file failed: " + logPath, e);
        }
    }

    /**
     * 获取本次备份巡检日志属于哪一次检测
     *
     * @return 检测批次ID
     */
    public String getDetectId() {
        return detectId;
    }

    /**
     * 获取当前日志文件路径
     *
     * @return 日志文件路径
     */
    public String getLogPath() {
        return logPath;
    }

    /**
     * 记录一行段落标题
     *
     * @param title 段落标题
     */
    public void section(String title) {
        // A null or empty title becomes "", and machine is "-". For example, section("db") writes
        // "[time][INFO][id][SECTION][-] ==================== db ====================".
        info("SECTION", "-", "==================== {} ====================",
                StrUtil.emptyToDefault(title, ""));
    }

    /**
     * 普通日志
     *
     * @param category 记录模块
     * @param machine  记录机器的名称-多台服务器的情况下
     * @param template 更多详细信息 ( 这个参数写你将要记录的内容 )
     * @param args     把上面的参数作为记录内容
     */
    public void info(String category, String machine, String template, Object... args) {
        write("INFO", category, machine, template, args);
    }

    /**
     * 警告日志
     *
     * @param category 记录模块
     * @param machine  记录机器的名称-多台服务器的情况下
     * @param template 更多详细信息 ( 这个参数写你将要记录的内容 )
     * @param args     把上面的参数作为记录内容
     */
    public void warn(String category, String machine, String template, Object... args) {
        write("WARN", category, machine, template, args);
    }

    /**
     * 错误日志
     *
     * @param category 记录模块
     * @param machine  记录机器的名称-多台服务器的情况下
     * @param template 更多详细信息 ( 这个参数写你将要记录的内容 )
     * @param args     把上面的参数作为记录内容
     */
    public void error(String category, String machine, String template, Object... args) {
        write("ERROR", category, machine, template, args);
    }

    /**
     * The message and the stack trace are written as two separate lines. The lock is taken per
     * line, so another thread's line may land between them.
     */
    public void error(String category, String machine, Exception e, String template, Object... args) {
        //先写内容
        write("ERROR", category, machine, template, args);
        //然后追加完整堆栈字符串
        if (e != null) {
            // The trace is passed as an argument, not as the template, so any braces inside it are
            // not read as placeholders. The multi-line trace goes out in one locked write.
            write("ERROR", category, machine, "\u5f02\u5e38\u5806\u6808: {}", getStackTrace(e));
        }
    }

    /**
     * 写入日志文件
     *
     * @param level    日志等级
     * @param category 记录模块
     * @param machine  记录机器的名称-多台服务器的情况下
     * @param template 更多详细信息 ( 这个参数写你将要记录的内容 )
     * @param args     把上面的参数作为记录内容
     */
    private void write(String level, String category, String machine, String template, Object... args) {
        //组装日志行
        String line = buildLine(level, category, machine, template, args);

        // The lock covers write, newline and flush together, so concurrent lines never mix.
        // Flushing on every line keeps the file current even if close is never called.
        synchronized (lock) {
            // A failed write is dropped silently and the line is lost. This also covers writes
            // made after close.
            try {
                writer.write(line);
                writer.newLine();
                writer.flush();
            } catch (Exception ignored) {
                // 日志写入失败不能影响主流程
            }
        }
    }

    /**
     * 组装日志行
     *
     * @param level    日志等级
     * @param category 记录模块
     * @param machine  记录机器的名称-多台服务器的情况下
     * @param template 更多详细信息 ( 这个参数写你将要记录的内容 )
     * @param args     把上面的参数作为记录内容
     * @return 返回组装的日志行
     */
    private String buildLine(String level, String category, String machine, String template, Object... args) {
        String msg;
        try {
            // With a blank template the args are joined with commas. For example, (null, 1, "a")
            // gives "1,a".
            if (StrUtil.isBlank(template)) {
                msg = StrUtil.join(",", args);
            } else {
                msg = StrUtil.format(template, args);
            }
        } catch (Exception e) {
            // If formatting throws, the raw template is logged without substitution.
            msg = template;
        }

        // This gives a time of the form yyyy-MM-dd HH:mm:ss.
        String now = DateUtil.now();
        // Empty values get defaults so every line keeps five bracketed fields before the message.
        String safeLevel = StrUtil.emptyToDefault(level, "INFO");
        String safeCategory = StrUtil.emptyToDefault(category, "-");
        String safeMachine = StrUtil.emptyToDefault(machine, "-");

        return String.format("[%s][%s][%s][%s][%s] %s",
                now, safeLevel, detectId, safeCategory, safeMachine, msg);
    }

    /**
     * 获取异常堆栈字符串
     *
     * @param e 异常信息
     * @return 返回异常堆栈字符串，失败时返回异常消息
     */
    private String getStackTrace(Exception e) {
        // If printing the trace fails, the message is used instead. String.valueOf turns a null
        // message into "null".
        try {
            //用于收集异常堆栈文本的容器
            StringWriter sw = new StringWriter();
            //PrintWriter 包装 StringWriter，使其支持 printStackTrace
            try (PrintWriter pw = new PrintWriter(sw)) {
                e.printStackTrace(pw);
                return sw.toString();
            }
        } catch (Exception ex) {
            return String.valueOf(e.getMessage());
        }
    }

    @Override
    public void close() {
        // This takes the same lock as write, so close never runs halfway through a line. Each step
        // swallows its own failure, so close never throws and the close still runs when the flush
        // fails.
        synchronized (lock) {
            try {
                writer.flush();
            } catch (Exception ignored) {
            }
            try {
                writer.close();
            } catch (Exception ignored) {
            }
        }
    }
}
