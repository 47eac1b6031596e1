package weaver.monitor.rule.common.serverOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.log.Logger;

/**
 * 以运维平台所用 JDK 的工具（jmap、jstack）操作本机的 java 进程
 */
final class JdkToolRunner {
    private static final Logger logger = Logger.getLogger(JdkToolRunner.class);
    private static final long TIMEOUT_MINUTES = 10;

    private JdkToolRunner() {
    }

    static String tool(String name) {
        File bin = new File(System.getProperty("java.home"), "bin");
        File tool = new File(bin, SystemUtils.IS_OS_WINDOWS ? name + ".exe" : name);
        return tool.exists() ? tool.getAbsolutePath() : name;
    }

    /**
     * 执行工具，输出写入 output（为 null 时丢弃）；返回是否正常结束（退出码 0）
     */
    static boolean run(File output, String tool, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(tool(tool));
        cmd.addAll(Arrays.asList(args));
        try {
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
            builder.redirectOutput(output == null ? ProcessBuilder.Redirect.DISCARD : ProcessBuilder.Redirect.to(output));
            Process process = builder.start();
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                logger.error("{}超时", cmd);
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            logger.error("执行{}失败", cmd, e);
            return false;
        }
    }
}
