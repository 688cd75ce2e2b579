package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.PluginFrameworkException;

/**
 * Thrown when a plugin is corrupted or invalid, e.g. its descriptor cannot be read.
 */
public class InvalidPluginException extends PluginFrameworkException {

    public InvalidPluginException() {
        super();
    }

    public InvalidPluginException(String message) {
        super(message);
    }

    public InvalidPluginException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
