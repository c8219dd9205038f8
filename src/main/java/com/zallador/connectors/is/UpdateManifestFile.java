/*
 * Rewrites an XML manifest file in place, setting one entry under the root element for each map
 * pair. The file is parsed into a DOM, and each pair either replaces the first direct child
 * element of the root whose name attribute matches or is appended at the end. The whole document
 * is then serialized back over the same file.
 */
package com.zallador.connectors.is;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class UpdateManifestFile {

	public void updateBuildNumber(Path manifest, HashMap<String, String> propertyPair)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		File manifestFile = manifest.toFile();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(manifestFile);
		// Marks the document standalone so the written XML declaration does not carry
		// standalone="no".
		doc.setXmlStandalone(true);
		Element rootElement = doc.getDocumentElement();

		BiConsumer<String, String> biConsumerSetValue = (name, value) -> {
			Element valueElement = doc.createElement("value");
			valueElement.setAttribute("name", name);
			valueElement.setTextContent(value);
			// the entry of that name, a <value> or a <null>, gives its place to the new value
			Node node = rootElement.getFirstChild();
			// Only direct children of the root are searched, and text or comment nodes between
			// entries are stepped over.
			while(node != null && !(node instanceof Element && name.equals(((Element) node).getAttribute("name")))) {
				node = node.getNextSibling();
			}
			if(node != null) {
				rootElement.replaceChild(valueElement, node);
			}else {
				rootElement.appendChild(valueElement);
			}
		};
		// New entries are appended in HashMap iteration order, which is not the order the pairs
		// were put in.
		propertyPair.forEach(biConsumerSetValue);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.transform(new DOMSource(doc), new StreamResult(manifestFile));
	}
}
