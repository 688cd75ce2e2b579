/*
 * Implementations receive a registrar and register their components through it.
 */
package com.valdador.plugin.framework.service;

public interface HostComponentProvider {
    void provide(ProvidedComponentRegistrar registrar);
}
