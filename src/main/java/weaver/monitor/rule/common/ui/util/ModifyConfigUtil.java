package weaver.monitor.rule.common.ui.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads and writes one value of an xml config file. configMatch is an XPath expression naming an
 * element (its text) or an attribute.
 */
public class ModifyConfigUtil {

    /**
     * The text of the first node that configMatch selects, or null when none or the file cannot
     * be read.
     */
    public static String getXmlConfigValue(String filePath, String configMatch) {
        try {
            Node node = findNode(parse(filePath), configMatch);
            return node == null ? null : node.getTextContent();
        } catch (Exception e) {
            LogUtil.writeErrorLog("modifyConfig", "读取xml配置失败，" + filePath + "，" + configMatch + "，原因：", e);
            return null;
        }
    }

    /**
     * Sets the text of the first node that configMatch selects and writes the file back.
     */
    public static void setXmlConfigValue(String filePath, String configMatch, String value) throws Exception {
        Document document = parse(filePath);
        Node node = findNode(document, configMatch);
        if (node == null) {
            throw new IllegalArgumentException(filePath + "中未找到" + configMatch);
        }
        node.setTextContent(value);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, document.getXmlEncoding() == null ? "UTF-8" : document.getXmlEncoding());
        transformer.transform(new DOMSource(document), new StreamResult(new File(filePath)));
    }

    private static Document parse(String filePath) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    private static Node findNode(Document document, String configMatch) throws Exception {
        return (Node) XPathFactory.newInstance().newXPath().evaluate(configMatch, document, XPathConstants.NODE);
    }
}
