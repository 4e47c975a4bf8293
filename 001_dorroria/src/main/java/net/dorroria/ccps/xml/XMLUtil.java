package net.dorroria.ccps.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

    /**
     * Get all the first level child Elements that match a name.
     *
     * @param root start node
     * @param elementName element name
     * @return child Elements that match Elements
     */
    public static List<Element> getChildElements(Element root, String elementName) {
        List<Element> childElements = new ArrayList<>();

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                // getLocalName is null for elements created without namespace awareness. The node
                // name is then used instead, so it may carry a prefix like "ds:".
                String localElementName = childElement.getLocalName() != null ? childElement.getLocalName()
                        : childElement.getNodeName();
                // Names match case-insensitively, and "*" matches every element child. Text,
                // comment and other non-element nodes are skipped.
                if (elementName.equalsIgnoreCase(localElementName) || "*".equals(elementName)) {
                    childElements.add(childElement);
                }
            }
        }
        return childElements;
    }

    /**
     * Get all the child Elements that match a name.
     *
     * @param root start node
     * @param elementName element name
     * @return child Elements that match
     */
    public static List<Element> getChildElementsRecursive(Element root, String elementName) {
        List<Element> childElements = new ArrayList<>();

        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            if (childNode instanceof Element) {
                Element childElement = (Element) childNode;
                String localElementName = childElement.getLocalName() != null ? childElement.getLocalName()
                        : childElement.getNodeName();
                if (elementName.equalsIgnoreCase(localElementName) || "*".equals(elementName)) {
                    childElements.add(childElement);
                }
                // Depth-first, pre-order: a matching element comes before its matching
                // descendants, and the search continues inside matched elements too.
                childElements.addAll(getChildElementsRecursive(childElement, elementName));
            }
        }
        return childElements;
    }

    /**
     * Find the first Element matching the name.
     *
     * @param root root Element
     * @param elementName the node name.
     * @return the first Element matching the name or null.
     */
    public static Element getFirstChild(Element root, String elementName) {
        // A null root returns null instead of throwing.
        if (root != null) {
            List<Element> containers = getChildElements(root, elementName);
            if (containers != null && !containers.isEmpty()) {
                return containers.get(0);
            }
        }
        return null;
    }

    /**
     * Find the first Element matching the node name.
     *
     * @param node root Element
     * @param nodeName the node name.
     * @return the first Element with the given nodeName.
     */
    public static Element getFirstNodeElement(Element node, String nodeName) {
        List<Element> childElements = XMLUtil.getChildElements(node, nodeName);
        if (childElements != null && !childElements.isEmpty()) {
            return childElements.get(0);
        }
        return null;
    }

    /**
     * Find the first Element matching the node name and return its value .
     *
     * @param node root Element
     * @param nodeName the node name.
     * @return the first Element matching the name or null.
     */
    public static String getFirstNodeValue(Element node, String nodeName) {
        List<Element> childElements = XMLUtil.getChildElements(node, nodeName);
        if (childElements != null && !childElements.isEmpty()) {
            // getTextContent joins all descendant text, so <a>1<b>2</b></a> yields "12".
            return childElements.get(0).getTextContent();
        }
        return null;
    }

    /**
     * Find the first Element matching the node name and return its value as a Double.
     * 
     * @param node root Element
     * @param nodeName the node name.
     * @return the first Element matching the name or null.
     */
    public static Double getFirstNodeDoubleValue(Element node, String nodeName) {
        List<Element> childElements = XMLUtil.getChildElements(node, nodeName);
        if (childElements != null && !childElements.isEmpty()) {
            try {
                // Text that does not parse returns null, the same result as a missing element.
                // "1e3" gives 1000.0.
                return Double.valueOf(childElements.get(0).getTextContent());
            } catch (Exception ex) {
                // ignore parsing error
            }
        }
        return null;
    }

    public static String unescapeXml(String xmlString) {
        // Only these five named entities are replaced. Numeric references such as "&#38;" are left
        // as they are.
        return xmlString.replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'");
    }
}
