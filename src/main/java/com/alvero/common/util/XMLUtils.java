package com.alvero.common.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads, navigates and saves XML configuration files.
 */
public class XMLUtils {
	private XMLUtils() {
	}

	/**
	 * Parses the file and returns its root element.
	 */
	public static Element loadXMLFile(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
	}

	public static Element loadXMLFile(String path) throws Exception {
		return loadXMLFile(new File(path));
	}

	/**
	 * Returns the first child element with the given name. When there is none, an empty one is
	 * appended to the parent and returned, so callers always get an element.
	 */
	public static Element getSubElement(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
				return (Element) node;
		}
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	public static void saveXMLDocToFile(Document doc, String path) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(new File(path)));
	}
}
