package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.requirements.PluginRequirements;
import com.valdador.plugin.framework.service.ServiceDescriptor;
import com.valdador.plugin.framework.service.ServiceReference;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.context.NoSuchMessageException;
import org.springframework.core.io.Resource;

/**
 * The main plugin interface.
 * <br/>
 * The plugins installed and loaded in the {@link PluginFramework} implement this interface.
 * It provides a public access to the Plugin context.
 *
 */
public interface Plugin {

    /**
     * Returned by getState(). Per the PluginControl contracts, start moves a plugin to ACTIVE and
     * stop moves it to STOPPED. An enum nested in an interface is implicitly public and static, so
     * those modifiers change nothing.
     */
    public static enum PluginState {

        /**
         * Declaration order sets ordinal() and values() order, so inserting or moving a constant
         * shifts the ordinals of every constant after it.
         */
        STARTING, ACTIVE, STOPPING, STOPPED, UNINSTALLED

    }

    /**
     * Plugin system starts activation of the Plugin.
     *
     * @deprecated not used anymore
     */
    @Deprecated(forRemoval = true)
    void start();

    /**
     * Activates the Plugin activating all of its functionalities.
     */
    void enable();

    /**
     * Plugin system deactivates the plugin.
     *
     * @deprecated not used anymore
     */
    @Deprecated(forRemoval = true)
    void stop();

    /**
     * Plugin deactivates all of its functionalities.
     */
    void disable();

    /**
     * Switch the Plugin to the transient state skipping the ordered shutdown process.
     *
     * @deprecated not used anymore
     */
    @Deprecated(forRemoval = true)
    void stopTransient();

    /**
     * Update the Plugin from the specified {@code pluginPackage}.
     * <p>
     * The specified file should contain all files to install the plugins.
     *
     * @param pluginPackage the plugin package file.
     * @throws InvalidPluginException if the file contains corrupted or invalid plugin.
     * @throws IOException            if the file cannot be read.
     */
    void update(File pluginPackage) throws InvalidPluginException, IOException;

    /**
     * Remove the Plugin from the system.
     */
    void uninstall();

    /**
     * Return the state of the Plugin.
     *
     * @return Plugin state
     */
    PluginState getState();

    /**
     * Check if Plugin is active with all of its functionalities.
     *
     * @return <code>true</code> if is active,<br/>
     * <code>false</code> otherwise
     */
    boolean isActive();

    /**
     * Return the Plugin key.
     *
     * @return Plugin's key
     */
    String getKey();

    /**
     * Return Plugin reference.
     */
    Reference getReference();

    /**
     * Return Plugin name.
     *
     * @return Plugin's name
     */
    String getName();

    /**
     * Return the date of the last plugin update.
     *
     * @return date of last plugin update
     */
    Date getLastUpdateDate();

    /**
     * Return the Plugin version.
     *
     * @return Plugin's version
     */
    String getVersion();

    /**
     * Return the Plugin ContentId.
     * <p>
     * Returned ContentId can be {@code null}.
     *
     * @return Plugin's ContentId
     * @see #getReference()
     */
    ContentId getContentId();

    /**
     * Return the PluginFramework that installed the plugin.
     *
     * @return owning PluginFramework
     */
    PluginFramework getPluginFramework();

    /**
     * Return the Plugin descriptor definition.
     *
     * @return Plugin descriptor
     */
    PluginDescriptor getPluginDescriptor();

    /**
     * Return Plugin requirements descriptor definition.
     *
     * @return Plugin requirements descriptor
     */
    PluginRequirements getRequirements();

    /**
     * Check if Plugin has valid license resolution.
     *
     * @return <code>true</code> if license is valid, <code>false</code> otherwise
     */
    boolean hasValidLicense();

    /**
     * Return the Plugin context.
     *
     * @return Plugin's context
     */
    PluginContext getContext();

    /**
     * Return the plugin's resource file or directory specified by the given path.
     *
     * @param path resource's path
     * @return a {@link Resource} containing the reference to the resource
     */
    Resource getResource(String path);

    /**
     * Access Plugin associated {@link PluginStore} object to manage plugin properties store.
     *
     * @return plugin properties store
     */
    PluginStore getPluginStore();

    /**
     * Return the Plugin's ClassLoader.
     *
     * @return Plugin's ClassLoader
     */
    ClassLoader getClassLoader();

    /**
     * Resolve the message for the given {@code code} without arguments.
     *
     * @param code message code
     * @return localized message
     * @throws NoSuchMessageException if not found
     * @throws IllegalStateException  if not started
     */
    String getMessage(String code) throws NoSuchMessageException, IllegalStateException;

    /**
     * Resolve the message locale-specific.
     *
     * @param code message code
     * @param args arguments for insertions
     * @return localized message
     * @throws NoSuchMessageException if not found
     * @throws IllegalStateException  if not started
     */
    String getMessage(String code, Object... args) throws NoSuchMessageException, IllegalStateException;

    /**
     * Resolve the message locale-specific.
     *
     * @param code   message code
     * @param locale locale
     * @param args   arguments for insertions
     * @return localized message
     * @throws NoSuchMessageException if not found
     * @throws IllegalStateException  if not started
     */
    String getMessage(String code, Locale locale, Object... args) throws NoSuchMessageException, IllegalStateException;

    /**
     * Return the Plugin Module with the provided {@code name}.
     *
     * @return requested Module or <code>null</code>
     */
    Module<?> getModule(String name);

    /**
     * Return the list of Plugin defined Modules.
     *
     * @return Plugin's Modules
     */
    List<Module<?>> getModules();

    /**
     * Return the list of Plugin's Module of type {@code moduleClass} defined by the Plugin.
     *
     * @return Plugin's Modules of {@code moduleClass} type
     */
    <T> List<Module<T>> getModules(Class<T> moduleClass);

    /**
     * Return required service based on {@code serviceDescriptor}.<br/>
     * Service type and name has to match the service described in {@code serviceDescriptor}.
     *
     * @param serviceDescriptor description of the required service
     * @return reference to the service matching the {@code serviceDescriptor}
     * @see ServiceReference#getService()
     */
    <T> ServiceReference<T> getServiceReference(ServiceDescriptor serviceDescriptor);

    /**
     * Return the validation error message (error trace) if any exist.
     */
    String getSystemStartupErrorMessage();

}
