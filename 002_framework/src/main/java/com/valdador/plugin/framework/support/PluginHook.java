/*
 * Start and stop hook whose methods may fail with PluginsException.
 */
package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.PluginsException;

public interface PluginHook {

    void start() throws PluginsException;

    void stop() throws PluginsException;
}
