package com.valdador.plugin.framework;

/**
 * Provides possibility for {@link Plugin} to override its modules.
 *
 */
public interface ModulesOverride {

    /**
     * Collects preferred modules to override.
     *
     * @param overrides access to module overrides configuration
     */
    void overrideModules(Overrides overrides);

    /**
     * Entry access to override modules.
     *
     */
    interface Overrides {

        /**
         * Starts module override configuration providing module {@code name}.
         *
         * @param name module name to override
         * @return access to overridden module configuration
         */
        ModuleOverride overrideModule(String name);
    }

    /**
     * Module override configuration.
     *
     */
    interface ModuleOverride {

        /**
         * Set {@code moduleClass} to override selected module.
         *
         * @param moduleClass overriding module type
         * @return access to overrides configuration
         */
        Overrides withModuleClass(Class<? extends Module<?>> moduleClass);

    }

}
