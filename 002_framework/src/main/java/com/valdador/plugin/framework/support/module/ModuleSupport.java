/*
 * Base class for plugin modules. init checks both arguments, records the owning plugin, builds the
 * complete key from the plugin key and the definition key, stores the definition, and only then
 * calls the subclass hook initModule. enable and disable do nothing and getObject returns null
 * unless overridden. toString reads the definition, so it needs init to have run first.
 */
package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.CompleteKey;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;

import java.lang.reflect.ParameterizedType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class ModuleSupport<T> implements com.valdador.plugin.framework.Module<T> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private Plugin plugin;

    private CompleteKey completeKey;

    private ModuleDefinition definition;

    @Override
    public void init(Plugin plugin, ModuleDefinition moduleDefinition) throws PluginsException {
        Assert.notNull(plugin, "Plugin must not be null");
        Assert.notNull(moduleDefinition, "Module definition must not be null");
        this.plugin = plugin;
        this.completeKey = new CompleteKey(plugin.getKey(), moduleDefinition.getKey());
        this.definition = moduleDefinition;
        // initModule runs last, so subclasses can already rely on getKey, getPlugin and
        // getDefinition inside it.
        initModule();
    }

    protected abstract void initModule() throws PluginsException;

    @Override
    public void enable() throws PluginsException {
        // empty
    }

    @Override
    public void disable() throws PluginsException {
        // empty
    }

    @Override
    public CompleteKey getKey() {
        return completeKey;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public ModuleDefinition getDefinition() {
        return definition;
    }

    @Override
    public T getObject() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getObjectClass() {
        // Reads the type argument from the direct superclass declaration, e.g. class FooModule
        // extends ModuleSupport<Foo> yields Foo; a class one level further down, or a raw
        // subclass, has no parameterized generic superclass and the cast fails.
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Override
    public String toString() {
        return definition.getType() + " (" + completeKey + ")";
    }
}
