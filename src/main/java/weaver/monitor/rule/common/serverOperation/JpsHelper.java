package weaver.monitor.rule.common.serverOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;

/**
 * java 进程的启动参数
 */
public class JpsHelper {

    private JpsHelper() {
    }

    private static class JpsHelperHolder {
        private static final JpsHelper HOLDER = new JpsHelper();
    }

    public static JpsHelper getInstance() {
        return JpsHelperHolder.HOLDER;
    }

    /**
     * 本机进程 pid 的 JVM 参数（以 - 开头、在主类或 -jar 之前的参数）；进程不存在时为空
     */
    public List<String> captureVMArguments(int pid) {
        OSProcess process = new SystemInfo().getOperatingSystem().getProcess(pid);
        if (process == null) {
            return new ArrayList<>();
        }
        List<String> arguments = process.getArguments();
        List<String> vmArguments = new ArrayList<>();
        for (int i = 1; i < arguments.size(); i++) {
            String argument = arguments.get(i);
            if ("-cp".equals(argument) || "-classpath".equals(argument)) {
                i++;
                continue;
            }
            if (!argument.startsWith("-") || "-jar".equals(argument)) {
                break;
            }
            vmArguments.add(argument);
        }
        return vmArguments.stream().filter(argument -> !"-cp".equals(argument) && !"-classpath".equals(argument)).collect(Collectors.toList());
    }
}
