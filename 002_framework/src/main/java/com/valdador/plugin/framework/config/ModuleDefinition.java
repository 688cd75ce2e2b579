package com.valdador.plugin.framework.config;

import org.w3c.dom.Element;

/**
 * Representation of plugin module element within plugin descriptor
 */
public class ModuleDefinition {

    private String key;
    private String type;
    private Element element;

    /**
     * <pre>
     *  <module key='demo-module' (/)>
     * </pre>
     *
     * @param type plugin module type - element name
     * @param key  plugin module key - element "key" attribute value
     */
    public ModuleDefinition(String type, String key, Element element) {
        this.type = type;
        this.key = key;
        // The DOM element is kept so attributes and children other than the key can still be read
        // later.
        this.element = element;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public Element getElement() {
        return element;
    }

    @Override
    public String toString() {
        // Type then key, e.g. "my-module(module1)".
        return type + "(" + key + ")";
    }
}
