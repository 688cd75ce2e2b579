package com.valdador.plugin.framework;

import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Requirements;
import com.valdador.plugin.framework.requirements.Resolution;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * PluginControl maintains plugin life cycle.
 * <p>
 * It handles operations used on plugins.
 *
 */
public interface PluginControl {

    /**
     * Install a {@link Plugin} on the {@link PluginFramework}.
     * <p>
     * Install the plugin using the {@code pluginFile}.
     * <p>
     * The specified file should contain all files to install the plugins and generated plugin packages (ZIP).
     * <p>
     * The returned plugin is not started, use {@link #start(String)} to start it.
     * <p>
     * If possible, use {@link #update(String, File)} operation over installing a plugin twice.
     *
     * @param pluginFile the file plugin or zip file.
     * @return plugin installed.
     * @see #start(String)
     * @see #install(File)
     * @see #update(String, File)
     * @see #stop(String)
     * @see #uninstall(String)
     */
    Plugin install(File pluginFile);

    /**
     * Start the {@link Plugin} on the {@link PluginFramework}.
     * <p>
     * Method switch {@link Plugin} registered on {@link PluginFramework} in state {@link Plugin.PluginState#ACTIVE}.
     * <p>
     * The {@link Operation#start()} performs recorded changes later. If validation fails, no changes are done.
     * <pre>{@code
     * Plugin started = pluginControl.start(pluginKey).start();
     * }</pre>
     * Start the {@link Plugin} forcing it, using {@link Operation#force()}.
     * <b>Use it only if you know what you are doing!</b>
     *
     * @param key the plugin key defined in the {@link com.valdador.plugin.framework.config.PluginDescriptor} or using {@link Plugin#getKey()}.
     * @return start operation.
     * @see #start(String)
     * @see #install(File)
     * @see #update(String, File)
     * @see #stop(String)
     * @see #uninstall(String)
     * @see Operation
     */
    Operation start(String key);

    /**
     * Update the {@link Plugin} on the {@link PluginFramework}.
     * <p>
     * Update the plugin installed on {@link PluginFramework} using the specified {@code pluginFile}.
     * <p>
     * The specified file should contain all files to install the plugins and generated plugin packages (ZIP).
     * <p>
     * <b>Plugin update is a dangerous operation!</b> An incorrectly performed update can take the whole system down.
     * <p>
     * To force update the {@link Plugin}, use {@link Operation#force()}.
     * <b>Use it only if you know what you are doing!</b>
     *
     * @param key        the plugin key defined in the {@link com.valdador.plugin.framework.config.PluginDescriptor} or using {@link Plugin#getKey()}.
     * @param pluginFile the file plugin or zip file.
     * @return update operation.
     * @see #start(String)
     * @see #install(File)
     * @see #update(String, File)
     * @see #stop(String)
     * @see #uninstall(String)
     * @see Operation
     */
    Operation update(String key, File pluginFile);

    /**
     * Stop the {@link Plugin} on the {@link PluginFramework}.
     * <p>
     * Method switch {@link Plugin} registered on {@link PluginFramework} in state {@link Plugin.PluginState#STOPPED}.
     * <p>
     * The {@link Operation#start()} performs recorded changes later. If validation fails, no changes are done.
     * <pre>{@code
     * Plugin stopped = pluginControl.stop(pluginKey).start();
     * }</pre>
     * Stop the {@link Plugin} forcing it, using {@link Operation#force()}.
     * <b>Use it only if you know what you are doing!</b>
     *
     * @param key the plugin key defined in the {@link com.valdador.plugin.framework.config.PluginDescriptor} or using {@link Plugin#getKey()}.
     * @return stop operation.
     * @see #start(String)
     * @see #install(File)
     * @see #update(String, File)
     * @see #stop(String)
     * @see #uninstall(String)
     * @see Operation
     */
    Operation stop(String key);

    /**
     * Uninstall the {@link Plugin} on the {@link PluginFramework}.
     * <p>
     * Removes the {@link Plugin} from the {@link PluginFramework}.
     * <p>
     * The {@link Operation#start()} performs recorded changes later. If validation fails, no changes are done.
     * <pre>{@code
     * Plugin uninstalled = pluginControl.uninstall(pluginKey).start();
     * }</pre>
     * Uninstall the {@link Plugin} forcing it, using {@link Operation#force()}.
     * <b>Use it only if you know what you are doing!</b>
     *
     * @param key the plugin key defined in the {@link com.valdador.plugin.framework.config.PluginDescriptor} or using {@link Plugin#getKey()}.
     * @return uninstall operation.
     * @see #start(String)
     * @see #install(File)
     * @see #update(String, File)
     * @see #stop(String)
     * @see #uninstall(String)
     * @see Operation
     */
    Operation uninstall(String key);

    /**
     * Performs validation of the plugin identified by {@code reference} against {@code pluginRequirements}.
     *
     * @param reference          the plugin reference to validate.
     * @param pluginRequirements the plugin requirements that will be validated.
     * @return result of validation
     */
    Validation validate(Reference reference, Requirements pluginRequirements);

    /**
     * Performs validation of {@code plugin} with specified {@code pluginVersion} against {@code pluginRequirements}.
     *
     * @param plugin             the plugin context as starting point for the validation required and provided identifiers.
     * @param pluginVersion      the plugin version that will be validated.
     * @param pluginRequirements the plugin requirements that will be validated.
     * @return result of validation
     */
    Validation validate(Plugin plugin, Version pluginVersion, Requirements pluginRequirements);

    /**
     * Plugin operation. It gives possibility to decide if operation should be forced.
     *
     * @see #validate()
     * @see #start()
     * @see #force()
     */
    static interface Operation {

        /**
         * Validates the operation on {@link Plugin}.
         * {@link Plugin} requirements and dependencies will be checked.
         *
         * @return result of validation.
         */
        Validation validate();

        /**
         * Performs the operation only if {@link Plugin} validation succeeds.
         *
         * @return updated {@link Plugin} if validation succeeded, {@code null} otherwise.
         */
        Plugin start();

        /**
         * Forces operation on {@link Plugin}, ignoring all validation mechanisms.
         * Use it only if you are sure what you are doing.
         *
         * @return updated {@link Plugin}.
         */
        Plugin force();

    }

    /**
     * Validation {@link Plugin} status result after operation validation.
     *
     * @see Operation#validate()
     */
    @Value
    @Builder
    public static class Validation {

        Resolution licenseResolution;
        /**
         * An empty set is the passing case: any entry here or in provided makes isValid() false.
         */
        Set<Required> required;
        Set<Provided> provided;

        /**
         * The license is checked first, and && stops there when it is unresolved, so the sets are
         * then not read.
         */
        public boolean isValid() {
            return isLicenseResolved() && required.isEmpty() && provided.isEmpty();
        }

        public boolean isLicenseResolved() {
            return licenseResolution.isResolved();
        }

        /**
         * Ready-made passing result with empty immutable sets for both kinds. isValid() holds as
         * long as Resolution.Running.running() reports itself resolved.
         */
        public static Validation valid() {
            return new Validation(Resolution.Running.running(), Collections.emptySet(), Collections.emptySet());
        }
    }

}
