/*
 * Keyed registry of default view providers, supporting lookup by key, listing, registration and
 * removal.
 */
package com.valdador.plugin.framework.defaultView;

import java.util.List;
import java.util.Optional;

public interface DefaultViewProviderRegistry {

    List<DefaultViewProvider> getAll();

    Optional<DefaultViewProvider> findByKey(String key);

    void registerProvider(String key, DefaultViewProvider provider);

    void unregisterProvider(String key);
}
