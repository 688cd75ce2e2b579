package com.valdador.plugin.framework;

/**
 * Exception thrown by plugin framework when there has been an exception related to initialization or disabling of plugin modules.
 *
 * @see PluginUnresolvedDependenciesException
 */
public class PluginsException extends PluginFrameworkException {

	/**
	 * Unchecked via PluginFrameworkException, so the throws clauses on Module's lifecycle methods
	 * are not enforced.
	 */
	public PluginsException(String message) {
		super(message);
	}

	public PluginsException(Throwable throwable) {
		super(throwable);
	}

	public PluginsException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
