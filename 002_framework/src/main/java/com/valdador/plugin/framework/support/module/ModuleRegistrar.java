/*
 * Implementations register their modules with the given module factory.
 */
package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.ModuleFactory;

public interface ModuleRegistrar {

    void registerModules(ModuleFactory factory);

}
