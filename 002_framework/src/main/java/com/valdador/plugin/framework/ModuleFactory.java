package com.valdador.plugin.framework;

/**
 * This factory is responsible for serving class-based modules. Modules objects
 * are instances and their object class must either match the one specified in
 * their class or a subclass thereof.
 *
 */
public interface ModuleFactory {

	/**
	 * Retrieves the class of a class-based module.
	 *
	 * @param completeModuleKey the modules complete key
	 * @return the class of the module
	 */
	Class<? extends Module<?>> getModuleClass(String completeModuleKey);

	/**
	 * Creates a new module based on the provided class. This method should not
	 * create a module if the requested class could not be found.
	 *
	 * @param completeModuleKey the modules complete key
	 * @return the newly created instance
	 */
	Module<?> createModule(String completeModuleKey);

	/**
	 * Prepares a module for usage. When this method is called, the module
	 * should be fully usable.
	 *
	 * @param completeModuleKey the modules complete key
	 * @param module
	 */
	void initializeModule(String completeModuleKey, Module<?> module);

	/**
	 * Register a new module class implementation under the specified key and
	 * with a given class. This makes the module available to be used within a
	 * plugin. Modules registered with this method will be assigned a generic
	 * key.
	 *
	 * @param completeModuleKey the modules complete key
	 * @param moduleClass the module class
	 * @see #registerPluginModule(String, Plugin, Class)
	 */
	void registerModule(String completeModuleKey, Class<? extends Module<?>> moduleClass);

	/**
	 * Register a new module class implementation under the specified key and
	 * with a given class. This makes the module available to be used within the
	 * given plugin. Modules registered with this method will be assigned the
	 * plugins key and marked as plugin modules.
	 *
	 * @param completeModuleKey the modules complete key
	 * @param plugin the plugin to register the module with
	 * @param moduleClass the module class
	 * @see #registerModule(String, Class)
	 */
	void registerPluginModule(String completeModuleKey, Plugin plugin, Class<? extends Module<?>> moduleClass);

	/**
	 * Unregister a module class implementation.
	 *
	 * @param completeModuleKey the modules complete key
	 */
	void unregisterModule(String completeModuleKey);

}
