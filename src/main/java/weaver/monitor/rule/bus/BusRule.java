package weaver.monitor.rule.bus;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.core.MonitorConfig;
import weaver.monitor.log.Logger;

/**
 * 运维平台的业务规则：启停配置项 oriServerHome 所指的应用服务（bin 下的 startup、shutdown 脚本）。
 */
public class BusRule implements BusExecutable {
    private static final Logger logger = Logger.getLogger(BusRule.class);

    @Override
    public void startResin(Map<String, Object> param) throws Exception {
        runScript("startup");
    }

    @Override
    public void stopResin(Map<String, Object> param) throws Exception {
        runScript("shutdown");
    }

    /**
     * 先停后启；maxRetry 为启动后等待服务起来的检查次数（每次 1 秒）
     */
    @Override
    public void restartResin(Map<String, Object> param) throws Exception {
        try {
            stopResin(param);
        } catch (Exception e) {
            if (!Boolean.TRUE.equals(param.get("force"))) {
                throw e;
            }
            logger.warn("停止服务失败，强制重启继续启动", e);
        }
        startResin(param);
        int maxRetry = param.get("maxRetry") == null ? 0 : Integer.parseInt(String.valueOf(param.get("maxRetry")));
        for (int i = 0; i < maxRetry && !isAlive(); i++) {
            Thread.sleep(1000);
        }
    }

    @Override
    public Object custom(Map<String, Object> param) {
        if ("webappStatus".equals(param.get("action"))) {
            return isAlive() ? new BusResponse(200, "ok") : new BusResponse(500, "服务未运行");
        }
        return new BusResponse(404, "未知动作:" + param.get("action"));
    }

    private static String serverHome() {
        String home = MonitorConfig.getProperty("oriServerHome");
        if (StringUtils.isBlank(home)) {
            throw new IllegalStateException("未配置 oriServerHome");
        }
        return new File(home).getAbsolutePath();
    }

    /**
     * 命令行含服务目录的进程在运行即为服务在运行
     */
    private static boolean isAlive() {
        String home = serverHome();
        return ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().map(c -> c.contains(home)).orElse(false));
    }

    private static void runScript(String name) throws Exception {
        File script = new File(serverHome(), "bin" + File.separator + name + (SystemUtils.IS_OS_WINDOWS ? ".bat" : ".sh"));
        ProcessBuilder builder = SystemUtils.IS_OS_WINDOWS ? new ProcessBuilder("cmd", "/c", script.getAbsolutePath())
                : new ProcessBuilder("sh", script.getAbsolutePath());
        Process process = builder.directory(script.getParentFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        int code = process.waitFor();
        logger.info("执行 {} 结果:{}", script, code);
        if (code != 0) {
            throw new IllegalStateException("执行失败:" + script + " 返回 " + code);
        }
    }
}
