/*
 * Static helpers that read attributes, an order value, a localized message and condition objects
 * from the XML element behind a module definition. Every attribute getter ends in the
 * Element-based method taking a flag: optional mode returns what the DOM gives, required mode
 * rejects blank values, and the default-value variant swaps in the default for any blank result.
 */
package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.plugin.framework.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ModuleHelper {

    public static final String ORDER_ATTR = "order";
    public static final String CLASS_ATTR = "class";
    public static final String LINK_TAG = "link";
    public static final String CONDITION_TAG = "condition";

    /**
     * Checks presence only, so an attribute set to an empty value still counts.
     */
    public static boolean hasAttribute(String name, ModuleDefinition definition) {
        return definition.getElement().hasAttribute(name);
    }

    /**
     * Required lookup that throws IllegalArgumentException when the attribute is missing or blank.
     */
    public static String getAttribute(String name, ModuleDefinition definition) {
        return getAttribute(name, definition, false);
    }

    public static String getAttribute(String name, Element element) {
        return getAttribute(name, element, false);
    }

    public static String getAttribute(String name, ModuleDefinition definition, String defaultValue) {
        return getAttribute(name, definition.getElement(), defaultValue);
    }

    /**
     * For example, order=" " with default "5" yields "5"; a null default is returned as null.
     */
    public static String getAttribute(String name, Element element, String defaultValue) {
        String value = getAttribute(name, element, true);
        if (!StringUtils.hasText(value)) {
            value = defaultValue;
        }
        return value;
    }

    public static String getAttribute(String name, ModuleDefinition definition, boolean optional) {
        return getAttribute(name, definition.getElement(), optional);
    }

    public static String getAttribute(String name, Element element, boolean optional) {
        // DOM returns an empty string for an absent attribute, so missing and blank are treated
        // alike.
        String value = element.getAttribute(name);
        if (!optional && (!StringUtils.hasText(value))) {
            throw new IllegalArgumentException("Atrybut [" + name + "] nie ma ustawionej warto\u015bci");
        }
        return value;
    }

    public static int getOrder(ModuleDefinition definition) {
        return getOrder(ORDER_ATTR, definition);
    }

    /**
     * A missing or blank attribute sorts last as Integer.MAX_VALUE; "10" gives 10, while "ten" or
     * a number outside int range becomes IllegalArgumentException with the parse error as cause.
     */
    public static int getOrder(String attributeName, ModuleDefinition definition) {
        Assert.hasText(attributeName, "Order attribute name must not be empty");
        try {
            String order = getAttribute(attributeName, definition, true);
            if (!StringUtils.hasText(order)) {
                return Integer.MAX_VALUE;
            }
            return Integer.valueOf(order);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Order attribute is not [ INTEGER ]", e);
        }
    }

    /**
     * The attribute is required, so a blank one fails here; the message is only resolved later
     * when asked for, with no arguments.
     */
    public static LocalizedMessage getLocalizedMessage(String attributeName, Plugin plugin, ModuleDefinition definition) {
        Assert.hasText(attributeName, "Attribute name must not be empty");
        String code = getAttribute(attributeName, definition);
        return new LocalizedMessage(plugin.getContext(), code);
    }

    public static List<Condition> getConditions(Plugin plugin, ModuleDefinition definition) throws PluginsException {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so nested condition elements are included.
        NodeList conditionNodes = definition.getElement().getElementsByTagName(CONDITION_TAG);
        List<Condition> conditions = new ArrayList<Condition>(conditionNodes.getLength());
        for (int i = 0; i < conditionNodes.getLength(); i++) {
            Element conditionNode = (Element) conditionNodes.item(i);
            String className = conditionNode.getAttribute(ModuleHelper.CLASS_ATTR);
            Map<String, String> params = XmlUtils.getParameterMap("param", "name", conditionNode);
            // Any failure while loading, creating or initialising one condition aborts the whole
            // call as a PluginsException.
            try {
                Class<? extends Condition> conditionClass = (Class<? extends Condition>) plugin.getClassLoader().loadClass(className);
                Condition condition = plugin.getContext().injectDependencies(conditionClass);
                // init runs before the condition joins the list, so every returned condition
                // already holds its parameters.
                condition.init(params);
                conditions.add(condition);
            } catch (Exception e) {
                throw new PluginsException(e);
            }
        }
        return conditions;
    }

}
