package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import oshi.software.os.OSProcess;
import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.helper.OshiScanHelper;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;
import weaver.monitor.rule.common.entity.ServerInfo;

/**
 * 从进程行中取出服务目录、java 路径、环境名和端口。
 * 服务目录取 serverDirRegular 第一组（如 "-Dcatalina.base=(\\S+)"），未配置或未匹配时取进程的工作目录；
 * 环境名取 devRegular 第一组，没有时为 "default"；端口取 serverPortRegular 第一组，没有时不返回端口。
 * 返回 [serverDir, javaPath, dev] 或 [serverDir, javaPath, dev, port]。
 */
public class ServerPathScanRule extends ScanRuler implements ScanRuleGui {

    public static final String SERVER_PATH_SCAN_RULE = "serverPathScanRule";
    public static final String JAVA_PATH_INDEX_IN_RESULT = "javaPathIndexInResult";
    public static final String SERVER_DIR_REGULAR = "serverDirRegular";
    public static final String DEV_REGULAR = "devRegular";
    public static final String SERVER_PORT_REGULAR = "serverPortRegular";

    private final String scanRuleName;
    private final int javaPathIndexInResult;
    private final String serverDirRegular;
    private final String devRegular;
    private final String serverPortRegular;

    public ServerPathScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, int javaPathIndexInResult,
                              String serverDirRegular, String devRegular, String serverPortRegular) {
        this.scanRuleName = scanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.javaPathIndexInResult = javaPathIndexInResult;
        this.serverDirRegular = serverDirRegular;
        this.devRegular = devRegular;
        this.serverPortRegular = serverPortRegular;
    }

    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {
        List<String> resultArray = (List<String>) params[0];
        ServerInfo.ServerInfoBuilder builder = (ServerInfo.ServerInfoBuilder) params[1];
        String line = String.join(" ", resultArray);
        if (javaPathIndexInResult < 0 || javaPathIndexInResult >= resultArray.size()) {
            throw new ScanRuleException("进程行中没有java路径:" + line);
        }
        String serverDir = find(serverDirRegular, line);
        if (StringUtils.isBlank(serverDir) && builder.getPid() != null) {
            OSProcess process = OshiScanHelper.getRealProcessByPid(builder.getPid());
            serverDir = process == null ? null : process.getCurrentWorkingDirectory();
        }
        if (StringUtils.isBlank(serverDir)) {
            throw new ScanRuleException("无法确定服务目录:" + line);
        }
        List<String> rs = new ArrayList<>();
        rs.add(serverDir);
        rs.add(resultArray.get(javaPathIndexInResult));
        String dev = find(devRegular, line);
        rs.add(StringUtils.isBlank(dev) ? "default" : dev);
        String port = find(serverPortRegular, line);
        if (StringUtils.isNotBlank(port)) {
            rs.add(port);
        }
        return rs;
    }

    /**
     * 正则第一组在 line 中第一次匹配到的值；正则为空或未匹配时为 null
     */
    private static String find(String regular, String line) {
        if (StringUtils.isBlank(regular)) {
            return null;
        }
        Matcher matcher = Pattern.compile(regular).matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public ScanMode getScanMode() {
        return this.scanMode;
    }

    @Override
    public ScanAdapter getScanAdapter() {
        return this.scanAdapter;
    }

    @Override
    public String getScanRuleName() {
        return scanRuleName;
    }
}
