package com.valdador.plugin.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers. Unlike {@link Element#getElementsByTagName(String)}, they look at direct children
 * only.
 */
public abstract class XmlUtils {

    /**
     * Parse errors are thrown, not printed.
     */
    public static Document loadDocument(InputStream input) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler());
        return builder.parse(input);
    }

    /**
     * Empty when the element has no such attribute.
     */
    public static Optional<String> getAttribute(String name, Element element) {
        return element.hasAttribute(name) ? Optional.of(element.getAttribute(name)) : Optional.empty();
    }

    public static List<Element> getChildElements(Element parent) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * Null when there is no child with that tag.
     */
    public static Element getFirstChildElement(String tag, Element parent) {
        return getChildElements(parent, tag).stream().findFirst().orElse(null);
    }

    /**
     * Trimmed text of the only child with that tag; empty when there is none or its text is blank.
     *
     * @throws IllegalArgumentException when there is more than one such child
     */
    public static Optional<String> getOnlyChildElementValue(String tag, Element parent) {
        List<Element> children = getChildElements(parent, tag);
        if (children.size() > 1) {
            throw new IllegalArgumentException("More than one <" + tag + "> element in <" + parent.getTagName() + ">");
        }
        return children.stream().map(child -> child.getTextContent().trim()).filter(text -> !text.isEmpty()).findFirst();
    }

    /**
     * Maps the {@code keyAttribute} of each {@code childTag} child to its trimmed text, e.g.
     * {@code <param name="key">value</param>}, in document order.
     */
    public static Map<String, String> getParameterMap(String childTag, String keyAttribute, Element parent) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element child : getChildElements(parent, childTag)) {
            parameters.put(child.getAttribute(keyAttribute), child.getTextContent().trim());
        }
        return parameters;
    }

    private static List<Element> getChildElements(Element parent, String tag) {
        return getChildElements(parent).stream().filter(child -> child.getTagName().equals(tag)).toList();
    }

}
