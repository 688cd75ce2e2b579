package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.ModuleDefinition;

import org.springframework.core.Ordered;

/**
 * A module contains a single plugin object and related information, such as the
 * plugin object's unique key and class.
 */
public interface Module<T> extends Ordered {

	/**
	 * Retrieves this module's plugin-unique key.
	 *
	 * @return this module's key
	 */
	CompleteKey getKey();

	/**
	 * Retrieves this modules definition.
	 *
	 * @return this modules definition
	 */
	ModuleDefinition getDefinition();

	/**
	 * Retrieves the module's actual plugin object.
	 *
	 * @return this modules plugin object
	 */
	T getObject();

	/**
	 * Retrieves the module's plugin object's class.
	 *
	 * @return the class of this modules plugin object
	 */
	Class<?> getObjectClass();

	/**
	 * Retrieves the plugin the module belongs to.
	 *
	 * @return the plugin that owns this module
	 */
	Plugin getPlugin();

	/**
	 * Used to initialiaze the module and manipulate its state. This method
	 * should enable the module with any required configuration from the plugin
	 * descriptor, if necessary.
	 *
	 * @param plugin
	 * @param definition
	 * @throws PluginsException
	 */
	void init(Plugin plugin, ModuleDefinition definition) throws PluginsException;

	/**
	 * Called when the module is enabled. After this method is called, the
	 * module should be fully usable.
	 */
	void enable() throws PluginsException;

	/**
	 * Called when the module is being disabled. This may occur when a plugin is
	 * stopped or uninstalled. Modules should utilize this method to provide
	 * cleanup actions.
	 */
	void disable() throws PluginsException;

	/**
	 * {@inheritDoc}
	 *
	 * @return {@link Integer#MAX_VALUE} by default
	 */
	@Override
	default int getOrder() {
		// Spring's Ordered treats lower values as higher precedence, so Integer.MAX_VALUE puts a
		// module that keeps this default after every module with a smaller order.
		return Integer.MAX_VALUE;
	}

}
