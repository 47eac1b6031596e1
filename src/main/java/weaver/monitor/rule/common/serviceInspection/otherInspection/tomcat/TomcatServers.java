package weaver.monitor.rule.common.serviceInspection.otherInspection.tomcat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import weaver.monitor.log.Logger;
import weaver.monitor.rule.common.entity.ServerInfo;
import weaver.monitor.rule.common.serviceInspection.util.InspectionServers;

/**
 * Tomcat 检查共用：部署在 Tomcat 中的服务（服务目录下有 conf/server.xml），同一机器上的同一目录只取一次；读取并解析其中的 XML 配置。
 */
final class TomcatServers {

    private static final Logger logger = Logger.getLogger(TomcatServers.class);

    private TomcatServers() {
    }

    static List<ServerInfo> list() {
        List<ServerInfo> result = new ArrayList<>();
        Set<String> dirs = new HashSet<>();
        for (ServerInfo serverInfo : InspectionServers.all()) {
            if (StringUtils.isBlank(serverInfo.getServerDir()) || !dirs.add(InspectionServers.ip(serverInfo) + serverInfo.getServerDir())) {
                continue;
            }
            if (InspectionServers.read(serverInfo, serverXml(serverInfo)) != null) {
                result.add(serverInfo);
            }
        }
        return result;
    }

    static String serverXml(ServerInfo serverInfo) {
        return serverInfo.getServerDir() + "/conf/server.xml";
    }

    static String contextXml(ServerInfo serverInfo) {
        return serverInfo.getServerDir() + "/conf/context.xml";
    }

    /**
     * 服务所在机器上的 XML 文件；不存在或无法解析时为 null
     */
    static Document document(ServerInfo serverInfo, String path) {
        String content = InspectionServers.read(serverInfo, path);
        if (content == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content)));
        } catch (Exception e) {
            logger.error("解析{}失败", path, e);
            return null;
        }
    }

    /**
     * 第一个名为 tag 的元素的属性值；没有该元素或属性时为 NULL
     */
    static String attribute(Document document, String tag, String attribute) {
        if (document == null) {
            return "NULL";
        }
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (element.hasAttribute(attribute)) {
                return element.getAttribute(attribute);
            }
        }
        return "NULL";
    }
}
