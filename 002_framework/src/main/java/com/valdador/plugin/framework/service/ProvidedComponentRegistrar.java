/*
 * Accepts singleton objects, each with string properties and the interfaces it is exposed under.
 */
package com.valdador.plugin.framework.service;

import java.util.Map;

public interface ProvidedComponentRegistrar {

    void registerSingleton(Object service, Map<String, String> properties, Class<?>... interfaces);

}
