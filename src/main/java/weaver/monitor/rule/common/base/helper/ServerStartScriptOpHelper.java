package weaver.monitor.rule.common.base.helper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.util.RemoteFileUtil;

/**
 * 服务启动脚本的处理：启动前在脚本中写入字符集（export LANG），使服务与运维平台使用同一字符集，日志和脚本输出不乱码
 */
public class ServerStartScriptOpHelper {
    private static final Logger logger = Logger.getLogger(ServerStartScriptOpHelper.class);

    private static final String LANG_EXPORT = "export LANG=";

    private static volatile String charSet = Charset.defaultCharset().name();

    private ServerStartScriptOpHelper() {
    }

    /**
     * 重新取得运维平台的字符集
     */
    public static void refreshCharSet() {
        charSet = Charset.defaultCharset().name();
        logger.info("启动脚本字符集：{}", charSet);
    }

    /**
     * 在服务的 shell 启动脚本第一行（#!）之后写入或更新 export LANG=zh_CN.字符集
     */
    public static void writeCharSet(ServerInfo serverInfo) {
        String script = serverInfo.getStartServerSh();
        if (StringUtils.isBlank(script) || !script.endsWith(".sh")) {
            return;
        }
        String machineId = serverInfo.getMachineInfo().getId();
        List<String> lines = RemoteFileUtil.readLines(script, machineId);
        if (lines == null || lines.isEmpty()) {
            return;
        }
        String langLine = LANG_EXPORT + "zh_CN." + charSet;
        List<String> contents = new ArrayList<>(lines);
        contents.removeIf(line -> line.trim().startsWith(LANG_EXPORT));
        contents.add(contents.get(0).startsWith("#!") ? 1 : 0, langLine);
        if (!contents.equals(lines)) {
            RemoteFileUtil.writeToFilePreservePermissions(script, String.join("\n", contents) + "\n", machineId);
        }
    }
}
