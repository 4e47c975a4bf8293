package net.dorroria.ccps.parser;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import net.dorroria.ccps.xml.XMLUtil;

/**
 * org.w3c.dom helpers. Elements are matched by local name as XMLUtil matches them.
 */
public class DOMUtil {

	/**
	 * All descendant elements of root with the given name, in document order.
	 */
	public static List<Element> getElements(Element root, String name) {
		return XMLUtil.getChildElementsRecursive(root, name);
	}

	/**
	 * The direct child elements of root with the given name.
	 */
	public static List<Element> getChildElements(Element root, String name) {
		return XMLUtil.getChildElements(root, name);
	}

	/**
	 * The first descendant element of root with the given name, or null.
	 */
	public static Element getFirstElement(Element root, String name) {
		List<Element> elements = XMLUtil.getChildElementsRecursive(root, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The first child element of the element, or null.
	 */
	public static Element getNextChildElement(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The document as indented XML text.
	 */
	public static String prettyPrintString(Document document) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
