package weaver.monitor.rule.common.base.scan.manager.scanRule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

import weaver.monitor.rule.common.base.scan.exception.ScanRuleException;
import weaver.monitor.rule.common.base.scan.manager.ScanAdapter;
import weaver.monitor.rule.common.base.scan.manager.ScanMode;
import weaver.monitor.rule.common.base.scan.manager.ScanRuleGui;
import weaver.monitor.rule.common.base.scan.manager.ScanRuler;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.util.PropUtil;
import weaver.monitor.util.YamlUtil;

/**
 * 读取服务自己的配置文件：confFiles 中第一个存在的文件（路径可含 ${serverDir}），按各键取值。
 * .xml 文件的键为 XPath（如 Tomcat server.xml 的 "//Connector[1]/@port"），.yml/.yaml 为点分的键路径，
 * 其余按 properties 读取。返回 [配置文件, rootDir, 端口, 服务名, 驱动, url, 密码, 账号]，取不到的为 null；
 * 没有配置文件时返回空列表，调用方据此忽略该服务。
 */
public class WebConfScanRule extends ScanRuler implements ScanRuleGui {

    public static final String WEB_CONF_SCAN_RULE = "webConfScanRule";
    public static final String CONF_FILES = "confFiles";
    public static final String ROOT_DIR_KEY = "rootDirKey";
    public static final String SERVER_PORT_KEY = "serverPortKey";
    public static final String SERVER_NAME_KEY = "serverNameKey";
    public static final String DRIVER_KEY = "driverKey";
    public static final String URL_KEY = "urlKey";
    public static final String PASSWORD_KEY = "passwordKey";
    public static final String ACCOUNT_KEY = "accountKey";

    private final String scanRuleName;
    private final List<String> confFiles;
    /**
     * 依次为 rootDir、端口、服务名、驱动、url、密码、账号的键，空串表示不取
     */
    private final List<String> keys;

    public WebConfScanRule(String scanRuleName, ScanMode scanMode, ScanAdapter scanAdapter, List<String> confFiles,
                           String rootDirKey, String serverPortKey, String serverNameKey, String driverKey,
                           String urlKey, String passwordKey, String accountKey) {
        this.scanRuleName = scanRuleName;
        this.scanMode = scanMode;
        this.scanAdapter = scanAdapter;
        this.confFiles = confFiles;
        this.keys = Arrays.asList(rootDirKey, serverPortKey, serverNameKey, driverKey, urlKey, passwordKey, accountKey);
    }

    @Override
    public Object scanRuleMethod(Object... params) throws ScanRuleException {
        ServerInfo.ServerInfoBuilder builder = (ServerInfo.ServerInfoBuilder) params[1];
        List<String> rs = new ArrayList<>();
        File conf = findConf(builder.getServerDir());
        if (conf == null) {
            return rs;
        }
        rs.add(conf.getAbsolutePath());
        try {
            String name = conf.getName().toLowerCase();
            if (name.endsWith(".xml")) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conf);
                for (String key : keys) {
                    rs.add(StringUtils.isBlank(key) ? null
                            : StringUtils.trimToNull(XPathFactory.newInstance().newXPath().evaluate(key, document)));
                }
            } else if (name.endsWith(".yml") || name.endsWith(".yaml")) {
                for (String key : keys) {
                    rs.add(StringUtils.isBlank(key) ? null : YamlUtil.getProperty(conf.getAbsolutePath(), key));
                }
            } else {
                Properties properties = PropUtil.getProperties(conf);
                for (String key : keys) {
                    rs.add(StringUtils.isBlank(key) ? null : properties.getProperty(key));
                }
            }
        } catch (Exception e) {
            throw new ScanRuleException("读取配置文件失败:" + conf, e);
        }
        return rs;
    }

    private File findConf(String serverDir) {
        if (StringUtils.isBlank(serverDir) || confFiles == null) {
            return null;
        }
        for (String confFile : confFiles) {
            File file = new File(confFile.replace("${serverDir}", serverDir));
            if (file.isFile()) {
                return file;
            }
        }
        return null;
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
