package com.valdador.plugin.framework;

import org.springframework.beans.factory.config.SingletonBeanRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.web.context.WebApplicationContext;

/**
 * This context will always be tied to a given plugin.
 */
public interface PluginContext extends WebApplicationContext, BeanDefinitionRegistry, SingletonBeanRegistry {

	/**
	 * The plugin this context belongs to. The context also serves as a bean definition and
	 * singleton registry for that plugin.
	 */
	Plugin getPlugin();

	/**
	 * Injects dependencies into an object.
	 *
	 * @param type type of object to create (which cannot be interface but have to be a real type)
	 * @return newly created object with all dependencies injected
	 */
	<T> T injectDependencies(Class<T> type);

}
