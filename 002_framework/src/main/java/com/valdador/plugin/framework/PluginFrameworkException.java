package com.valdador.plugin.framework;

/**
 * Generic base exception class for any exceptions thrown by the plugin framework.
 */
public class PluginFrameworkException extends RuntimeException {

	/**
	 * Fixed so serialized instances keep matching across recompiles; change it only with an
	 * incompatible change to the serialized form.
	 */
	private static final long serialVersionUID = 5864984812655055918L;

	public PluginFrameworkException() {
		super();
	}

	public PluginFrameworkException(String message) {
		super(message);
	}

	public PluginFrameworkException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public PluginFrameworkException(Throwable throwable) {
		super(throwable);
	}
}
