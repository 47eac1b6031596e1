/*
 * Runs operating-system commands on this machine, either through a platform shell prefix (bash -c
 * or cmd /c) or directly as an argument vector, and on other machines by posting the command to an
 * agent over HTTP. Local shell runs take one of three paths: check the exit code while the output
 * is appended to a command log file, return decoded output lines, or return exit code, lines and a
 * tail in a result object. Captured bytes are decoded by trying a remembered charset and then an
 * ordered candidate list, judging each attempt with a garbled-text heuristic; the charset that
 * passes is remembered in a shared volatile field. Commands are written to the business log unless
 * a token scan finds a delete command. Any checked exception is rethrown without being declared.
 */
package weaver.monitor.rule.common.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RuntimeUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.monitor.bean.MachineInfo;
import weaver.monitor.manager.MachineInfoManager;
import weaver.monitor.model.BaseException;
import weaver.monitor.rule.common.commondetect.constant.ConfigPath;
import weaver.monitor.rule.common.connect.HttpClient;
import weaver.monitor.rule.common.constant.LogType;
import weaver.monitor.rule.common.exception.CommandException;

/**
 * 命令执行工具类
 * 
 * 用于执行本地系统命令，以及通过代理在远程机器上执行命令。
 * 
 */
public class CommandUtil {
    private static final Logger log = LoggerFactory.getLogger(CommandUtil.class);
    /**
     * Upper bound on the characters kept by buildOutputTail, which keeps the end of the output.
     */
    private static final int MAX_OUTPUT_TAIL_LENGTH = 4000;
    /**
     * Script file extension chosen in the static block: "bat" on Windows, "sh" elsewhere.
     */
    public static String SUFFIX;
    /**
     * Shell prefix filled by the static block at the end of the class. Callers get copies through
     * getCommand and never change this list.
     */
    private static final List<String> COMMAND = new ArrayList();
    private static final String LOG_PREFIX = "CommandUtil: ";
    /**
     * Passed as both timeout arguments of the agent POST in executeRemoteCommand.
     */
    private static final int HTTP_TIMEOUT_MEDIUM = 1800000;
    private static final MachineInfoManager machineInfoManager = MachineInfoManager.getInstance();
    /**
     * These three initializers must stay in this order: static fields initialize top to bottom,
     * the initial output charset falls back to SYSTEM_DEFAULT_CHARSET, and the candidate list
     * starts with both fields.
     */
    private static final Charset SYSTEM_DEFAULT_CHARSET = getSystemDefaultCharset();
    private static volatile Charset COMMAND_OUTPUT_CHARSET = resolveInitialCommandOutputCharset();
    private static final List<Charset> COMMAND_OUTPUT_CHARSET_CANDIDATES = buildCommandOutputCharsetCandidates();

    /**
     * 获取系统默认字符集
     */
    private static Charset getSystemDefaultCharset() {
        // On Windows this tries GBK, then GB2312, and falls back to UTF-8 if neither is supported.
        // Every other OS gets UTF-8.
        if (SystemUtil.getOsInfo().isWindows()) {
            // Windows 系统优先尝试 GBK (CP936)
            try {
                return Charset.forName("GBK");
            } catch (Exception e) {
                try {
                    return Charset.forName("GB2312");
                } catch (Exception e2) {
                    return StandardCharsets.UTF_8;
                }
            }
        } else {
            // Unix/Linux 系统使用 UTF-8
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Returns a copy so that assembleCmd can append the script without growing the shared prefix.
     */
    public static List<String> getCommand() {
        return (List<String>) ObjectUtil.clone(COMMAND);
    }

    /**
     * Line breaks become spaces so the whole script is one argument after the prefix. For example,
     * "echo a\nb" on Linux gives ["/bin/bash", "-c", "echo a b"].
     */
    private static String[] assembleCmd(String command) {
        String newCommand = StrUtil.replace(command, "\r\n", " ");
        newCommand = StrUtil.replace(newCommand, "\n", " ");

        List<String> commands = getCommand();
        commands.add(newCommand);

        return (String[]) commands.toArray(new String[0]);
    }

    /**
     * Output is appended to the command log file, not returned. Any exit code other than 0 throws
     * a CommandException.
     */
    public static void execSystemCommand(String command, String path) {
        exec(assembleCmd(command), path);
    }

    public static void execSystemCommand(String command) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH);
    }

    /**
     * Never throws for a nonzero exit code. The caller reads success and exitCode from the result
     * instead.
     */
    public static CommandExecutionResult execSystemCommandWithResult(String command, String path) {
        return execForResult(new File(path), (Map) null, assembleCmd(command));
    }

    public static CommandExecutionResult execSystemCommandWithResult(String command) {
        return execSystemCommandWithResult(command, ConfigPath.EMONITOR_ROOT_PATH);
    }

    /**
     * Returns the decoded output lines whatever the exit code is. The exit code is never read.
     */
    public static List<String> execSystemCommand(String command, String path, Boolean acceptResult) {
        return exec1(new File(path), (Map) null, assembleCmd(command));
    }

    public static List<String> execSystemCommand(String command, Boolean acceptResult) {
        return execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH, acceptResult);
    }

    /**
     * Only the listed exit codes are accepted. For example, passing 0 and 1 accepts both, and any
     * other code throws.
     */
    public static void execSystemCommand(String command, String path, int... allowedExitCodes) {
        execAllowing(assembleCmd(command), path, allowedExitCodes);
    }

    public static void execSystemCommand(String command, int... allowedExitCodes) {
        execSystemCommand(command, ConfigPath.EMONITOR_ROOT_PATH, allowedExitCodes);
    }

    private static void exec(String[] cmd, String path) {
        execAllowing(cmd, path, new int[] { 0 });
    }

    /**
     * The inner catch only rethrows. The outer catch sends every Throwable through
     * rethrowUnchecked, so an IOException from starting the process reaches the caller without
     * being declared.
     */
    private static void execAllowing(String[] cmd, String path, int... allowedExitCodes) {
        try {
            try {
                int code = exec(new File(path), (Map) null, cmd);
                if (!isAllowed(code, allowedExitCodes)) {
                    throw new CommandException("命令执行出错，exit=" + code);
                }
                // The code is in the allowed set but is not 0, so it is only reported on stderr.
                if (code != 0) {
                    // 非错误但在允许集合中的退出码，仅记录信息不抛异常
                    System.err.println("命令返回非零但允许的退出码: " + code + " cmd=" + String.join(" ", cmd));
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Stderr is merged into stdout, and the stream is read to EOF before waitFor. A single pipe is
     * therefore drained completely, and waitFor cannot stall on a full buffer. The bytes are then
     * decoded, appended to the command log and wrapped with the exit code.
     */
    private static CommandExecutionResult execForResult(File file, Map<String, String> env, String... cmd) {
        try {
            // Commands that checkContainsDel flags are not written to the business log.
            if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
                LoggerUtil.writeBizLog(LogType.COMMAND, "CMD: {} PATH: {}", new Object[] { ArrayUtil.join(cmd, " "), file == null ? "" : file });
            }
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            // A null directory makes the process run in the JVM's current working directory.
            Map<String, String> environment = processBuilder.directory(file).environment();
            // Extra entries are added to the inherited environment and override variables with the
            // same name.
            Optional.ofNullable(env).ifPresent(environment::putAll);
            processBuilder.redirectErrorStream(true);

            Process process;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                throw e;
            }

            byte[] outputBytes;
            int exitCode;
            try {
                InputStream inputStream = process.getInputStream();
                // Hand-written try-with-resources. If reading failed, a close failure is added to
                // that error as suppressed. If reading succeeded, a close failure propagates
                // itself.
                Throwable e = null;

                try {
                    outputBytes = IoUtil.readBytes(inputStream);
                    exitCode = process.waitFor();
                } catch (Throwable readError) {
                    e = readError;
                    throw readError;
                } finally {
                    if (inputStream != null) {
                        if (e != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before rethrowing, so callers higher up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                throw e;
            } finally {
                // Runs on every path, so the child is killed if reading or waiting fails. After a
                // normal waitFor the process has already exited.
                RuntimeUtil.destroy(process);
            }

            List<String> outputLines = decodeOutputWithMultipleCharsets(outputBytes);
            appendOutputToCommandLog(outputLines);
            return new CommandExecutionResult(exitCode == 0, exitCode, outputLines, buildOutputTail(outputLines));
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Linear search. An empty allowed set rejects every code.
     */
    private static boolean isAllowed(int code, int... allowed) {
        for (int a : allowed) {
            if (a == code)
                return true;
        }
        return false;
    }

    /**
     * Output is not captured in memory. Stdout and stderr are appended to the command log file,
     * which is created if missing, and only the exit code is returned. The throws clause is never
     * actually used, because every failure leaves through rethrowUnchecked.
     */
    public static int exec(File file, Map<String, String> env, String... cmd) throws IOException {
        try {
            if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
                LoggerUtil.writeBizLog(LogType.COMMAND, "CMD: {} PATH: {}", new Object[] { ArrayUtil.join(cmd, " "), file == null ? "" : file });
            }
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            Map<String, String> environment = processBuilder.directory(file).environment();
            File commandLog = new File(ConfigPath.COMMAND_STANDARD_OUTPUT);
            cn.hutool.core.io.FileUtil.touch(commandLog);
            Optional.ofNullable(env).ifPresent(environment::putAll);
            processBuilder.redirectErrorStream(true);
            // appendTo keeps the output of earlier runs. No pipe is left to drain, so waiting
            // alone is enough.
            processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(commandLog));
            Process process = processBuilder.start();

            try {
                return process.waitFor();
            } catch (InterruptedException e) {
                throw e;
            } finally {
                RuntimeUtil.destroy(process);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Reads the merged output to EOF and decodes it. The process is never waited for, its exit
     * code is not read, and nothing goes to the command log.
     */
    private static List<String> exec1(File file, Map<String, String> env, String... cmd) {
        try {
            if (!checkContainsDel(ArrayUtil.join(cmd, " "))) {
                LoggerUtil.writeBizLog(LogType.COMMAND, "CMD: {} PATH: {}", new Object[] { ArrayUtil.join(cmd, " "), file == null ? "" : file });
            }
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            Map<String, String> environment = processBuilder.directory(file).environment();
            Optional.ofNullable(env).ifPresent(environment::putAll);
            processBuilder.redirectErrorStream(true);

            Process process;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                throw e;
            }

            List<String> result;
            try {
                InputStream inputStream = process.getInputStream();
                Throwable e = null;

                try {
                    byte[] outputBytes = IoUtil.readBytes(inputStream);
                    result = decodeOutputWithMultipleCharsets(outputBytes);
                } catch (Throwable readError) {
                    e = readError;
                    throw readError;
                } finally {
                    if (inputStream != null) {
                        if (e != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } finally {
                RuntimeUtil.destroy(process);
            }

            return result;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * 直接执行命令而不使用 shell
     * 如果不需要shell特性，使用此方法可以避免双重转义问题
     *
     * @param executable 可执行文件路径
     * @param args 命令参数数组
     * @return 命令执行结果行列表
     */
    public static List<String> execDirectCommand(String executable, String... args) {
        // Uses the monitor root path as the working directory and adds no environment entries.
        return execDirectCommand(new File(ConfigPath.EMONITOR_ROOT_PATH), null, executable, args);
    }

    /**
     * 直接执行命令而不使用 shell
     *
     * @param workDir 工作目录
     * @param env 环境变量
     * @param executable 可执行文件路径
     * @param args 命令参数数组
     * @return 命令执行结果行列表
     */
    public static List<String> execDirectCommand(File workDir, Map<String, String> env, 
                                                String executable, String... args) {
        // Each argument is a separate argv entry, so no shell parses quotes or metacharacters. For
        // example, ("ls", "-l", "a b") runs ls with exactly the two arguments "-l" and "a b". Only
        // the info log records the call; no delete check is made.
        try {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "直接执行命令: {} {}", executable, ArrayUtil.join(args, " "));
            ProcessBuilder processBuilder = new ProcessBuilder();
            List<String> command = new ArrayList<>();
            command.add(executable);
            command.addAll(Arrays.asList(args));
            processBuilder.command(command);
            processBuilder.directory(workDir);
            processBuilder.redirectErrorStream(true);  // 确保错误流也被捕获
            
            if (env != null) {
                processBuilder.environment().putAll(env);
            }

            Process process;
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                throw e;
            }

            List<String> result;
            try {
                InputStream inputStream = process.getInputStream();
                Throwable e = null;
                try {
                    byte[] outputBytes = IoUtil.readBytes(inputStream);
                    // 使用多字符集尝试解码输出
                    result = decodeOutputWithMultipleCharsets(outputBytes);
                } catch (Throwable readError) {
                    e = readError;
                    throw readError;
                } finally {
                    if (inputStream != null) {
                        if (e != null) {
                            try {
                                inputStream.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        } else {
                            inputStream.close();
                        }
                    }
                }
            } catch (IOException e) {
                throw e;
            } finally {
                RuntimeUtil.destroy(process);
            }

            return result;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * 尝试用多个字符集解码命令输出，解决乱码问题
     *
     * @param outputBytes 命令输出的字节数组
     * @return 解码后的行列表
     */
    private static List<String> decodeOutputWithMultipleCharsets(byte[] outputBytes) {
        // Null or empty input gives an empty mutable list, and no charset is tried.
        if (outputBytes == null || outputBytes.length == 0) {
            return new ArrayList<>();
        }

        // The last charset that passed is tried first; on a miss, the first candidate that passes
        // replaces it for later calls, unless it is ISO-8859-1, which accepts any bytes and is
        // used for that call only. The field is volatile, so concurrent calls may overwrite
        // each other, and the last writer wins.
        List<String> cachedLines = tryDecodeOutput(outputBytes, COMMAND_OUTPUT_CHARSET);
        if (cachedLines != null) {
            return cachedLines;
        }

        // The cached charset is skipped because it already failed above.
        for (Charset charset : COMMAND_OUTPUT_CHARSET_CANDIDATES) {
            if (charset == null || charset.equals(COMMAND_OUTPUT_CHARSET)) {
                continue;
            }
            List<String> decodedLines = tryDecodeOutput(outputBytes, charset);
            if (decodedLines != null) {
                if (!StandardCharsets.ISO_8859_1.equals(charset)) {
                    COMMAND_OUTPUT_CHARSET = charset;
                }
                return decodedLines;
            }
        }

        // Reached when no candidate passes the heuristic. Decoding with a Charset object replaces
        // malformed bytes instead of throwing, so this first decode normally returns and the later
        // fallbacks are rarely reached.
        try {
            return Arrays.asList(new String(outputBytes, COMMAND_OUTPUT_CHARSET).split("\\r?\\n"));
        } catch (Exception e) {
            try {
                return Arrays.asList(new String(outputBytes, SYSTEM_DEFAULT_CHARSET).split("\\r?\\n"));
            } catch (Exception e2) {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Takes the first system property whose name is non-blank and supported. For example, a blank
     * sun.jnu.encoding and a native.encoding of UTF-8 give UTF-8. If none resolves, the system
     * default is used.
     */
    private static Charset resolveInitialCommandOutputCharset() {
        Charset charset = resolveCharset(System.getProperty("sun.jnu.encoding"),
                System.getProperty("native.encoding"),
                System.getProperty("file.encoding"));
        return charset != null ? charset : SYSTEM_DEFAULT_CHARSET;
    }

    /**
     * LinkedHashSet keeps insertion order and drops duplicates, so the initial and default
     * charsets are tried first and a name that resolves to one already present is not added twice.
     * On non-Windows systems ISO-8859-1 maps every byte, so the GB charsets after it are reached
     * only when the ISO text fails the heuristic.
     */
    private static List<Charset> buildCommandOutputCharsetCandidates() {
        LinkedHashSet<Charset> charsetSet = new LinkedHashSet<>();
        charsetSet.add(COMMAND_OUTPUT_CHARSET);
        charsetSet.add(SYSTEM_DEFAULT_CHARSET);
        if (SystemUtil.getOsInfo().isWindows()) {
            addCharsetIfSupported(charsetSet, "GBK");
            addCharsetIfSupported(charsetSet, "GB2312");
            addCharsetIfSupported(charsetSet, "CP936");
            charsetSet.add(StandardCharsets.UTF_8);
        } else {
            charsetSet.add(StandardCharsets.UTF_8);
            charsetSet.add(StandardCharsets.ISO_8859_1);
            addCharsetIfSupported(charsetSet, "GB2312");
            addCharsetIfSupported(charsetSet, "GBK");
        }
        return new ArrayList<>(charsetSet);
    }

    /**
     * A null array or blank names are skipped. An unknown or illegal name is swallowed, and the
     * next name is tried.
     */
    private static Charset resolveCharset(String... charsetNames) {
        if (charsetNames == null) {
            return null;
        }
        for (String charsetName : charsetNames) {
            if (StrUtil.isBlank(charsetName)) {
                continue;
            }
            try {
                return Charset.forName(charsetName);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static void addCharsetIfSupported(Set<Charset> charsetSet, String charsetName) {
        Charset charset = resolveCharset(charsetName);
        if (charset != null) {
            charsetSet.add(charset);
        }
    }

    /**
     * Returns null when the charset is null, decoding throws, or the lines look garbled. Splitting
     * on "\r?\n" turns "a\r\nb" into ["a", "b"], and drops trailing empty lines, so "a\n" gives
     * ["a"].
     */
    private static List<String> tryDecodeOutput(byte[] outputBytes, Charset charset) {
        if (charset == null) {
            return null;
        }
        try {
            List<String> lines = Arrays.asList(new String(outputBytes, charset).split("\\r?\\n"));
            return isValidOutput(lines) ? lines : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Blank lines count as valid. The output passes when at least 70% of lines are valid, for
     * example 7 of 10.
     */
    private static boolean isValidOutput(List<String> output) {
        if (CollUtil.isEmpty(output)) {
            return true;
        }
        int totalLines = output.size();
        int validLines = 0;

        for (String line : output) {
            if (StrUtil.isBlank(line)) {
                validLines++;
                continue;
            }

            // The limit is the larger of 1 and 10% of the line length. A 30-char line may hold 3
            // U+FFFD characters, and a 5-char line may hold 1.
            long replacementCount = line.chars().filter(ch -> ch == '\uFFFD').count();
            if (replacementCount > Math.max(1, line.length() * 0.1)) {
                continue;
            }

            // Same limit for control characters below 32. Tab and CR are allowed, since a lone CR
            // can survive the split.
            long controlCharCount = line.chars()
                    .filter(ch -> ch < 32 && ch != '\t' && ch != '\n' && ch != '\r')
                    .count();
            if (controlCharCount > Math.max(1, line.length() * 0.1)) {
                continue;
            }

            if (isObviousGarbage(line)) {
                continue;
            }

            validLines++;
        }

        return validLines >= totalLines * 0.7;
    }

    /**
     * The list includes a single U+FFFD, so any line with even one replacement character is
     * rejected here, even when it passed the 10% limit above. Three question marks and a few fixed
     * character sequences also reject the line.
     */
    private static boolean isObviousGarbage(String line) {
        if (StrUtil.isBlank(line)) {
            return false;
        }
        String[] garbagePatterns = {
                "\u9518\ufffd", "\ufffd", "\ufffd\ufffd", "???", "\ufffd\ufffd\ufffd\ufffd",
                "\u93c2\u56e6\u6b22", "\u9429\u7d8d", "\u7487\u7876", "\u93bf\u5d84\u7d94"
        };
        for (String pattern : garbagePatterns) {
            if (line.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text is written as UTF-8, whatever charset decoded it. Leading and trailing whitespace
     * of the whole output is trimmed, and all-blank output is not written.
     */
    private static void appendOutputToCommandLog(List<String> outputLines) {
        if (CollUtil.isEmpty(outputLines)) {
            return;
        }
        File commandLog = new File(ConfigPath.COMMAND_STANDARD_OUTPUT);
        cn.hutool.core.io.FileUtil.touch(commandLog);
        String output = String.join(System.lineSeparator(), outputLines).trim();
        if (StrUtil.isBlank(output)) {
            return;
        }
        cn.hutool.core.io.FileUtil.appendString(output + System.lineSeparator(), commandLog, StandardCharsets.UTF_8);
    }

    /**
     * For example, a joined and trimmed output of 5000 chars returns its last 4000 chars. Output
     * of 4000 chars or less is returned whole.
     */
    private static String buildOutputTail(List<String> outputLines) {
        if (CollUtil.isEmpty(outputLines)) {
            return "";
        }
        String output = String.join(System.lineSeparator(), outputLines).trim();
        if (output.length() <= MAX_OUTPUT_TAIL_LENGTH) {
            return output;
        }
        return output.substring(output.length() - MAX_OUTPUT_TAIL_LENGTH);
    }

    /**
     * 检查命令中是否包含删除操作
     *
     * @param script shell脚本。由于Shell脚本通常由多条语句组成，因此每条语句之间由换行符分隔
     * @return 如果包含删除操作，将返回 true
     */
    public static boolean checkContainsDel(String script) {

        // Each newline-separated statement is checked separately, and one match is enough.
        String[] commands = StrUtil.splitToArray(script, "\n");

        for (String commandItem : commands) {
            if (checkContainsDelItem(commandItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 使用系统命令进行文件快速复制，失败时回退到 hutool FileUtil 复制
     */
    public static boolean systemFastCopy(String source, String target) {
        // A missing source returns false without running anything.
        File sourceFile = new File(source);
        if (!sourceFile.exists()) {
            CommandUtil.log.error("Source file does not exist: " + source);
            return false;
        }

        String command;
        if (SystemUtil.getOsInfo().isWindows()) {
            // xcopy gets double-quoted paths, and /Y overwrites without prompting.
            command = StrUtil.format("xcopy {}  {} /Y", quoteWindowsArg(source), quoteWindowsArg(target));
        } else {
            // 路径中的单引号需转义，避免破坏 shell 引号
            command = StrUtil.format("\\cp -rf '{}' '{}'", StrUtil.replace(source, "'", "'\\''"),
                    StrUtil.replace(target, "'", "'\\''"));
        }

        // The shell copy must exit with 0. Any exception falls back to Hutool's overwriting copy,
        // which is retried once. The result reports whether target joined with the source's file
        // name exists.
        try {
            execSystemCommand(command);
            return true;
        } catch (Exception e) {
            CommandUtil.log.error("Fast copy failed: " + e.getMessage());
            File copied = cn.hutool.core.io.FileUtil.copy(source, target, true);
            File file = cn.hutool.core.io.FileUtil.file(copied, sourceFile.getName());
            if (!file.exists()) {
                cn.hutool.core.io.FileUtil.copy(source, target, true);
            }
            return cn.hutool.core.io.FileUtil.exist(file);
        }
    }

    /**
     * 检查命令行是否包含删除操作
     */
    private static boolean checkContainsDelItem(String script) {
        // 将shell命令语句按照 空格 进行分割，检查元素首位的从头开始是否为 rm
        String[] split = StrUtil.splitToArray(script, " ");

        // Tokens are split on single spaces. On Windows a token starting with "rd" or "del"
        // matches, so "del /q x" matches on its first token.
        if (SystemUtil.getOsInfo().isWindows()) {
            for (String s : split) {
                if (StrUtil.startWithAny(s, "rd", "del")) {
                    return true;
                }
                if (StrUtil.containsAnyIgnoreCase(s, " rd", " del")) {
                    return true;
                }
            }
        } else {
            // On other systems a token starting with "rm" or "\rm" matches, as does a token
            // containing "&rm" in any case, so "a&&rm" matches.
            for (String s : split) {
                if (StrUtil.startWithAny(s, "rm", "\\rm")) {
                    return true;
                }
                if (StrUtil.containsAnyIgnoreCase(s, " rm", " \\rm", "&rm", "&\\rm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在远程机器上执行命令（通过代理调度）
     *
     * @param machineId 目标机器ID
     * @param command   要执行的命令
     * @return 命令输出结果列表
     */
    public static List<String> executeRemoteCommand(String machineId, String command) {
        // The command is logged before the blank check, so even a blank command is logged.
        LoggerUtil.writeInfoLog(LOG_PREFIX + "正在机器ID {} 上执行命令: {}", new Object[] { machineId, command });

        if (StrUtil.isBlank(command)) {
            throw new BaseException("500", "命令不能为空");
        }

        // On the master node the command runs through the local shell, and its lines are returned
        // whatever the exit code is.
        if (machineInfoManager.isMasterMonitor(machineId)) {
            LoggerUtil.writeInfoLog(LOG_PREFIX + "在主节点上执行了系统命令: {}。请检查是否可以替换为Java API。", command);
            return execSystemCommand(command, true);
        } else {
            MachineInfo agentMachine = machineInfoManager.getMachineInfoById(machineId);
            if (agentMachine == null) {
                throw new BaseException("500", "找不到代理ID: " + machineId + " 的机器信息");
            }

            Map<String, Object> params = new HashMap<>();
            params.put("command", command);
            // Posts the command to the agent at the machine's IP address.
            String resp = HttpClient.doPostSecurity("execSystemCommand", "e-monitor-robot-server", agentMachine.getIp(), params, HTTP_TIMEOUT_MEDIUM, HTTP_TIMEOUT_MEDIUM);

            if (StrUtil.isBlank(resp)) {
                throw new BaseException("500", "代理 " + agentMachine.getIp() + " 通信错误或命令 '" + command + "' 的响应为空");
            }

            JSONObject result = JSONObject.parseObject(resp);
            // Only a status of exactly "1" counts as success. Any other status, or a response that
            // parses to null, throws with the agent's message.
            if (result != null && result.containsKey("status") && "1".equals(result.getString("status"))) {
                LoggerUtil.writeInfoLog(LOG_PREFIX + "代理命令在 {} 上成功执行。命令: [{}]. 响应 {}", new Object[] { agentMachine.getIp(), command, resp });
                // The data is returned only when it is a JSON list, with each element converted to
                // String. Otherwise an empty list is returned.
                return result.containsKey("data") && result.get("data") instanceof List ? result.getJSONArray("data").toJavaList(String.class) : Collections.emptyList();
            } else {
                String errorMsg = result != null ? result.getString("message") : "来自代理的未知错误。";
                LoggerUtil.writeInfoLog(LOG_PREFIX + "代理命令在 {} 上执行失败。命令: [{}]. 响应: {}", new Object[] { agentMachine.getIp(), command, resp });
                throw new BaseException("500", "代理命令在 " + agentMachine.getIp() + " 上失败: " + errorMsg);
            }
        }
    }

    /**
     * 构建安全的执行命令，用引号包围可执行文件和路径参数，避免路径转义问题
     *
     * @param executable 可执行文件路径
     * @param pathArgs 路径参数数组
     * @return 安全的命令字符串
     */
    public static String buildSafeWindowsCommand(String executable, String... pathArgs) {
        // Despite the name, non-Windows systems also get a command string. Every argument is
        // single-quoted, and a blank one becomes ''.
        if (!SystemUtil.getOsInfo().isWindows()) {
            // 非Windows系统使用单引号包围
            StringBuilder cmd = new StringBuilder();
            cmd.append(quotePosixArg(executable));
            for (String arg : pathArgs) {
                cmd.append(" ").append(quotePosixArg(arg));
            }
            return cmd.toString();
        }

        StringBuilder cmd = new StringBuilder();
        // 用引号包围可执行文件路径
        cmd.append(quoteWindowsArg(executable));

        // 处理每个路径参数
        for (String pathArg : pathArgs) {
            // A blank argument becomes "" so it still takes up its argument position.
            if (StrUtil.isBlank(pathArg)) {
                cmd.append(" \"\"");
            } else {
                String safePath = pathArg;
                // 移除路径末尾的反斜杠或斜杠（如果存在）
                while (safePath.endsWith("\\") || safePath.endsWith("/")) {
                    safePath = safePath.substring(0, safePath.length() - 1);
                }
                // 参数用双引号包围
                cmd.append(" ").append(quoteWindowsArg(safePath));
            }
        }

        return cmd.toString();
    }

    private static String quotePosixArg(String arg) {
        // String.valueOf turns null into "null". For example, it's becomes 'it'\''s'.
        return "'" + StrUtil.replace(String.valueOf(arg), "'", "'\\''") + "'";
    }

    private static String quoteWindowsArg(String arg) {
        // Embedded quotes are doubled. For example, a"b becomes "a""b".
        return "\"" + StrUtil.replace(String.valueOf(arg), "\"", "\"\"") + "\"";
    }

    /**
     * 不声明受检异常而将其原样抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The cast is erased, and the original throwable is thrown unchanged. The method
        // never returns, and callers write "throw rethrowUnchecked(t)" so the compiler treats the
        // statement as terminal.
        throw (T) thrown;
    }

    /**
     * Lombok generates the accessors, equals, hashCode and toString, plus a constructor taking the
     * four fields in declaration order. success is true only for exit code 0.
     */
    @lombok.Data
    @lombok.AllArgsConstructor
    public static class CommandExecutionResult {
        private boolean success;
        private int exitCode;
        private List<String> outputLines;
        private String outputTail;
    }

    static {
        // Runs after every static field initializer above. Linux and macOS get bash -c, and any
        // other OS gets cmd /c. The suffix is chosen by a separate Windows check, so an OS that is
        // neither Linux, macOS nor Windows gets cmd /c with "sh".
        if (SystemUtil.getOsInfo().isLinux()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else if (SystemUtil.getOsInfo().isMac()) {
            COMMAND.add("/bin/bash");
            COMMAND.add("-c");
        } else {
            COMMAND.add("cmd");
            COMMAND.add("/c");
        }
        if (SystemUtil.getOsInfo().isWindows()) {
            SUFFIX = "bat";
        } else {
            SUFFIX = "sh";
        }
    }
}
