package cz.dorvezo.ali.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One XML element with its attributes, text and child elements. A Tree that is not loaded, or
 * whose load failed, has no name, no data, no attributes and no children.
 */
public class Tree {
	private static DocumentBuilderFactory factory = null;

	private Element mElement;

	public Tree() {
		mElement = null;
	}

	private Tree(Element element) {
		mElement = element;
	}

	/**
	 * Prepares the shared parser factory; load calls it itself when needed.
	 */
	public static synchronized void init() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
	}

	private static synchronized DocumentBuilder newBuilder() throws Exception {
		init();
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Errors are reported by the exception alone, not printed.
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	private boolean parse(InputSource source) {
		try {
			mElement = newBuilder().parse(source).getDocumentElement();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the string; on failure returns false and keeps the tree as it was.
	 */
	public boolean load(String xml) {
		return xml != null && parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * Reads and parses the document at an http, https or file URL. Blocks, so network URLs are
	 * loaded off the UI thread.
	 */
	public boolean loadFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return parse(new InputSource(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public String getName() {
		return mElement == null ? null : mElement.getTagName();
	}

	/**
	 * The element's own text (its text and CDATA children joined), "" when it has none; null when
	 * nothing is loaded.
	 */
	public String getData() {
		if (mElement == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder();
		NodeList nodes = mElement.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				buf.append(node.getNodeValue());
			}
		}
		return buf.toString();
	}

	public Map<String, String> getAttributes() {
		Map<String, String> map = new HashMap<String, String>();
		if (mElement != null) {
			NamedNodeMap attributes = mElement.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				map.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		return map;
	}

	/**
	 * The child elements in document order; text and comments are left out.
	 */
	public List<Tree> getChildren() {
		List<Tree> children = new ArrayList<Tree>();
		if (mElement != null) {
			NodeList nodes = mElement.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					children.add(new Tree((Element) node));
				}
			}
		}
		return children;
	}

	/**
	 * The first child element with the given name, or null.
	 */
	public Tree getFirstChild(String name) {
		for (Tree child : getChildren()) {
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Drops the parsed document. The tree is empty afterwards and may be loaded again.
	 */
	public void delete() {
		mElement = null;
	}

	/**
	 * The element as XML, without declaration or DOCTYPE: an element with no content is written
	 * as "<name/>".
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (mElement != null) {
			write(buf, mElement);
		}
		return buf.toString();
	}

	private static void write(StringBuilder buf, Element element) {
		buf.append('<').append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			buf.append(' ').append(attribute.getNodeName()).append("=\"");
			escape(buf, attribute.getNodeValue());
			buf.append('"');
		}
		NodeList nodes = element.getChildNodes();
		if (nodes.getLength() == 0) {
			buf.append("/>");
			return;
		}
		buf.append('>');
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				write(buf, (Element) node);
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				escape(buf, node.getNodeValue());
				break;
			}
		}
		buf.append("</").append(element.getTagName()).append('>');
	}

	private static void escape(StringBuilder buf, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(c);
			}
		}
	}
}
