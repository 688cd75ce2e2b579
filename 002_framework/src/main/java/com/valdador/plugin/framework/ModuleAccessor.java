package com.valdador.plugin.framework;

import java.util.List;

/**
 * Used to retrieve modules.
 */
public interface ModuleAccessor {

	/**
	 * Retrieve a specific module from the framework. The actual module instance
	 * must comply with the type <code>Class&lt;? extends Module&lt;?&gt;&gt;</code>.
	 *
	 * @param completeModuleKey the modules complete key
	 * @return the module
	 */
	Module<?> getModule(String completeModuleKey);

	/**
	 * Retrieve a specific module from the framework. This method has the same
	 * effect as {@link #getModule(String)}, but provides a typed Module object.
	 *
	 * @param <T> the modules plugin object type
	 * @param completeModuleKey the modules complete key
	 * @param objectClass the class of the plugin object
	 * @return the module
	 * @throws ClassCastException when the complete module key exists, but within a different type
	 */
	<T> Module<T> getModule(String completeModuleKey, Class<T> objectClass);

	/**
	 * Retrieves all modules of a given type, regardless of their owning plugin.
	 * the list of modules is not sorted by any criteria.
	 *
	 * @param <T> the plugin object type for the given modules
	 * @param objectClass the class of the plugin objects
	 * @return a list of all modules with plugin objects matching the given type
	 */
	<T> List<Module<T>> getModules(Class<T> objectClass);

	/**
	 * Retrieves plugin objects from modules of a given type, regardless of the
	 * class the plugin object actually implements. Neither the list of modules
	 * or the list of plugin objects is sorted by any criteria.
	 *
	 * @param <T> the plugin object type for the given modules
	 * @param objectClass the class of the plugin objects
	 * @return a list of plugin objects that are instances of the given type
	 */
	<T> List<T> getModulesByClass(Class<T> objectClass);

	/**
	 * Retrieves the {@code ModuleFactory} managing the modules this accessor is
	 * used on.
	 * 
	 * @return the modules factory
	 */
	ModuleFactory getModuleFactory();

}
