package weaver.monitor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.util.XcShellUtils;
import weaver.monitor.websocket.WebSocketSender;

/**
 * 在本机执行命令（Linux 用 /bin/sh，Windows 用 cmd.exe），以及经 SSH 在其他服务器上做简单的目录、文件操作。
 * <p>
 * 执行命令的约定：标准输出与错误输出合在一起按行读取，各行用 separator 连接后返回（退出码不影响返回值）；
 * timeout 为毫秒，不大于 0 时一直等到命令结束，超时则结束进程并返回已读到的输出；
 * 命令无法启动时返回 null。mark 不为空时把命令和输出记入日志。
 */
public class UtilShell {
    private static final Logger logger = Logger.getLogger(UtilShell.class);
    private static final UtilShell INSTANCE = new UtilShell();

    public static UtilShell getInstance() {
        return INSTANCE;
    }

    public String doLinuxShell(List<String> cmd, File dir, String separator, long timeout, String mark) {
        return run(cmd, dir, null, separator, timeout, mark, Charset.defaultCharset(), null);
    }

    public String doLinuxShell(List<String> cmd, File dir, String separator, long timeout, String mark, String charset) {
        return run(cmd, dir, null, separator, timeout, mark, Charset.forName(charset), null);
    }

    /**
     * cmd 为一条 shell 命令行，可含管道、重定向和多条命令
     */
    public String doLinuxShell(String cmd, File dir, String separator, long timeout, String mark) {
        return doLinuxShell(sh(cmd), dir, separator, timeout, mark);
    }

    /**
     * 以 sudo 执行 shell 命令行
     */
    public String doSudoLinuxShell(String cmd, File dir, String separator, long timeout, String mark) {
        return doLinuxShell(Arrays.asList("sudo", "/bin/sh", "-c", cmd), dir, separator, timeout, mark);
    }

    /**
     * 执行 shell 命令行，等到结束，输出各行以换行连接
     */
    public String doLinuxShell_java(String cmd, String mark) {
        return doLinuxShell(sh(cmd), null, "\n", 0, mark);
    }

    /**
     * 在 dir 下以环境变量 envp（null 时沿用本进程的环境，格式 name=value）执行 shell 命令行，输出各行以换行连接
     */
    public String doLinuxShellAddNByJava(String cmd, long timeout, String[] envp, File dir) {
        return run(sh(cmd), dir, envp, "\n", timeout, "", Charset.defaultCharset(), null);
    }

    /**
     * 执行 shell 命令行并把输出逐行推送到页面 targetPage，结束后返回全部输出
     */
    public String doLinuxShellScrollByStrings(String cmds, File dir, String targetPage) {
        Consumer<String> onLine = StringUtils.isEmpty(targetPage) ? null : line -> new WebSocketSender().send(line, targetPage);
        return run(sh(cmds), dir, null, "\n", 0, "", Charset.defaultCharset(), onLine);
    }

    /**
     * 在后台启动命令，不等待结束，返回进程号；无法启动时返回 null
     */
    public Long doLinuxShellWithPid(List<String> cmd, File dir, String separator, long timeout, String mark, String charset) {
        return startNoWait(cmd, dir, mark);
    }

    public void doWindowsBat(String cmd, long timeout) {
        doWindowsBat(cmd, timeout, "");
    }

    public void doWindowsBat(String cmd, long timeout, String mark) {
        run(bat(cmd), null, null, "", timeout, mark, Charset.defaultCharset(), null);
    }

    public String doWindowsBatHasResponse(String cmd, long timeout, String mark) {
        return run(bat(cmd), null, null, System.lineSeparator(), timeout, mark, Charset.defaultCharset(), null);
    }

    /**
     * 以 dir 为工作目录执行
     */
    public void doWindowsBatInDir(String cmd, long timeout, File dir) {
        run(bat(cmd), dir, null, "", timeout, "", Charset.defaultCharset(), null);
    }

    public void doWindowsBatNoWait(String cmd) {
        startNoWait(bat(cmd), null, "");
    }

    /**
     * 在后台启动，不等待结束，返回进程号；无法启动时返回 null
     */
    public Long doWindowsBatWithPid(String cmd, File dir) {
        return startNoWait(bat(cmd), dir, "");
    }

    /**
     * 强制结束本机进程号为 pid 的进程
     */
    public void killProcess(Integer pid) {
        if (pid == null) {
            return;
        }
        ProcessHandle.of(pid).ifPresent(process -> {
            boolean killed = process.destroyForcibly();
            logger.info("结束进程{}:{}", pid, killed);
        });
    }

    /**
     * 以 root 在 ip 上把目录 source 改名为 target，成功返回 true
     */
    public boolean remoteMvDir(String ip, String source, String target) {
        return remote(ip, "mv " + quote(source) + " " + quote(target));
    }

    /**
     * 以 root 在 ip 上创建目录（含上级目录），成功返回 true
     */
    public boolean remoteMkdir(String ip, String path) {
        return remote(ip, "mkdir -p " + quote(path));
    }

    /**
     * 以 root 在 ip 上把 content 写成文件 filePath（覆盖），成功返回 true
     */
    public boolean remoteEchoToFile(String ip, String content, String filePath) {
        return remote(ip, "printf '%s\\n' " + quote(content) + " > " + quote(filePath));
    }

    private boolean remote(String ip, String script) {
        return XcShellUtils.doLinuxShellByJava_Root(ip, script, "remoteShell").isSuccess();
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static List<String> sh(String cmd) {
        return Arrays.asList("/bin/sh", "-c", cmd);
    }

    private static List<String> bat(String cmd) {
        return Arrays.asList("cmd.exe", "/c", cmd);
    }

    private static Long startNoWait(List<String> cmd, File dir, String mark) {
        try {
            Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (StringUtils.isNotEmpty(mark)) {
                logger.info("[{}] 后台执行:{}，进程号:{}", mark, cmd, process.pid());
            }
            return process.pid();
        } catch (IOException e) {
            logger.error("命令无法启动:{}", cmd, e);
            return null;
        }
    }

    private static String run(List<String> cmd, File dir, String[] envp, String separator, long timeout, String mark,
                              Charset charset, Consumer<String> onLine) {
        Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
            if (envp != null) {
                builder.environment().clear();
                for (String env : envp) {
                    int eq = env.indexOf('=');
                    if (eq > 0) {
                        builder.environment().put(env.substring(0, eq), env.substring(eq + 1));
                    }
                }
            }
            process = builder.start();
        } catch (IOException e) {
            logger.error("命令无法启动:{}", cmd, e);
            return null;
        }
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                    if (onLine != null) {
                        onLine.accept(line);
                    }
                }
            } catch (IOException ignored) {
                // 超时结束进程后流被关闭
            }
        }, "UtilShell-output");
        reader.setDaemon(true);
        reader.start();
        try {
            boolean finished = true;
            if (timeout > 0) {
                finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
            }
            if (!finished) {
                logger.warn("命令执行超过{}毫秒，已结束:{}", timeout, cmd);
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
            // 命令留在后台的子进程可能一直占着输出管道，只再等一会儿剩余的输出
            reader.join(finished ? 2000 : 1000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        String output;
        synchronized (lines) {
            output = String.join(separator == null ? "" : separator, lines);
        }
        if (StringUtils.isNotEmpty(mark)) {
            logger.info("[{}] 执行:{}，结果:{}", mark, cmd, output);
        }
        return output;
    }
}
