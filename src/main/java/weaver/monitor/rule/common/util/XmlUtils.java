package weaver.monitor.rule.common.util;

import org.dom4j.Element;

/**
 * xml 查找
 */
public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * parent 下（含各层子元素）第一个名为 name、属性 attrName 为 attrValue 的元素，没有时为 null
     */
    public static Element getElement(Element parent, String name, String attrName, String attrValue) {
        if (parent == null) {
            return null;
        }
        for (Element child : parent.elements()) {
            if (child.getName().equals(name) && attrValue.equals(child.attributeValue(attrName))) {
                return child;
            }
            Element found = getElement(child, name, attrName, attrValue);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
