package com.valdador.plugin.framework;

/**
 * Exception thrown in case a plugin dependency is missing or present with a wrong version.
 *
 */
public class PluginUnresolvedDependenciesException extends PluginsException {

	/**
	 * Unchecked through PluginsException, so methods such as start can throw it without declaring
	 * it.
	 */
	public PluginUnresolvedDependenciesException(String message) {
		super(message);
	}

	public PluginUnresolvedDependenciesException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PluginUnresolvedDependenciesException(Throwable throwable) {
		super(throwable);
	}

}
