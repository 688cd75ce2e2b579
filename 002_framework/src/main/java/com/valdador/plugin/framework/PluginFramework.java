package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.FrameworkConfiguration;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.requirements.RequirementResolver;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The main PluginFramework interface.
 * <br/>
 * This interface is used to manage plugins lifecycle.<br/>
 * It allows installing plugins and provides an access to plugins available.
 *
 */
public interface PluginFramework extends ModuleAccessor {

    /**
     * Install a plugin on the {@link PluginFramework}.
     * <p>
     * Install the plugin using the {@code pluginPackage}.
     * <p>
     * The specified file should contain plugin package (ZIP).
     * <p>
     * The returned plugin is not started.
     * <p>
     * If possible use {@link Plugin#update(File)} before installing a plugin twice.
     *
     * @param pluginPackage file containing plugin package
     * @return Plugin instance
     * @throws IOException            if the specified file cannot be read
     * @throws InvalidPluginException when the plugin is corrupted or invalid
     * @see Plugin#update(File)
     */
    Plugin installPlugin(File pluginPackage) throws IOException, InvalidPluginException;

    /**
     * Return the list of all installed plugins.
     * <p>
     * The order of returned plugins is not imposed, do not use it to get plugins.
     *
     * @return Collection of plugins
     */
    Collection<Plugin> getPlugins();

    /**
     * Return the list of active plugins.
     * <p>
     * The order of returned plugins is not imposed, do not use it to get plugins.
     *
     * @return Collection of active plugins
     */
    Collection<Plugin> getActivePlugins();

    /**
     * Retrieve installed plugin with {@code key} key.
     * <p>
     * The plugin can be active or not activated by the system.
     *
     * @param key plugin key
     * @return a plugin if found with {@code key} key,
     * otherwise returns <code>null</code>
     */
    Plugin getPlugin(String key);

    /**
     * Retrieve active plugin with {@code key} key.
     *
     * @param key plugin key
     * @return a plugin if found and active with {@code key} key,
     * otherwise returns <code>null</code>
     */
    Plugin getActivePlugin(String key);

    /**
     * Check if the {@link PluginFramework} has a Plugin installed with specified {@code key}.
     *
     * @return <code>true</code> if Plugin is installed,<br/>
     * <code>false</code> otherwise.
     */
    boolean isInstalled(String key);

    /**
     * Check if the {@link PluginFramework} has a Plugin activated with specified {@code key}.
     *
     * @return <code>true</code> if Plugin is active,<br/>
     * <code>false</code> otherwise.
     */
    boolean isActive(String key);

    /**
     * Access {@link FrameworkConfiguration} of the framework.
     *
     * @return {@link FrameworkConfiguration}
     */
    FrameworkConfiguration getConfiguration();

    /**
     * Access {@link RequirementResolver} associated with {@link PluginFramework} context.
     *
     * @return {@link RequirementResolver}
     */
    RequirementResolver getRequirementResolver();

    /**
     * Access {@link Host} associated with {@link PluginFramework} context.
     *
     * @return {@link Host}
     */
    Host getHost();

}
