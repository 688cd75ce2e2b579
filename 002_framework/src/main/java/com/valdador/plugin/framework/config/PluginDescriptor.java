package com.valdador.plugin.framework.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Representation of plugin modules set within plugin descriptor.
 * <p>For example, for following module definitions for 'demo-plugin' plugin:
 * <pre>
 * {@code
 * <plugin key="demo-plugin" name="Demo plugin" version="4.0">
 *   <my-module key="module1" (...) />
 *   <my-module key="module2" (...) />
 *   <other-module key="module3" (...) />
 *   <another-module key="module" (...) />
 *   <module key="module" (...) />
 * </plugin>
 * }
 * </pre> <p>
 * Modules set is as follows:
 * <pre>
 * my-module [module1]
 * my-module [module2]
 * other-module [module3]
 * another-module [module]
 * module [module]
 * </pre>
 */
public class PluginDescriptor {

    private String key;
    private String name;
    private String hook;
    private PluginDetails details;
    /**
     * This initial list is always replaced in the constructor.
     */
    private List<ModuleDefinition> modules = new ArrayList<>();

    /**
     * Key must have text and details must be non-null. Name and hook are not checked here; the
     * reader checks name. The modules list is wrapped, not copied, so later changes to the passed
     * list still show through.
     */
    public PluginDescriptor(String key, String name, String hook, PluginDetails details, List<ModuleDefinition> modules) {
        // hasText also rejects empty and whitespace-only keys, despite the message.
        Assert.hasText(key, "Plugin key must not be null");
        Assert.notNull(details, "Plugin details must not be null");
        this.key = key;
        this.hook = hook;
        this.name = name;
        this.details = details;
        // prevent subsequent changes
        this.modules = Collections.unmodifiableList(modules);
    }

    public String getKey() {
        return key;
    }

    public String getHook() {
        return hook;
    }

    public String getName() {
        return name;
    }

    public PluginDetails getDetails() {
        return details;
    }

    public List<ModuleDefinition> getModules() {
        return modules;
    }

    public String toString() {
        return key + " [" + name + "]";
    }

}
