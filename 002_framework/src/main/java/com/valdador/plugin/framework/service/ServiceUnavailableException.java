/*
 * Dependency failure raised when a described service cannot be found. The shorter constructors
 * pass nulls on to the three-argument one, which builds the text from the descriptor and keeps the
 * descriptor for callers.
 */
package com.valdador.plugin.framework.service;

import com.valdador.plugin.framework.PluginUnresolvedDependenciesException;

import org.springframework.util.StringUtils;

public class ServiceUnavailableException extends PluginUnresolvedDependenciesException {

    private ServiceDescriptor descriptor;

    public ServiceUnavailableException(ServiceDescriptor descriptor) {
        this(descriptor, null, null);
    }

    public ServiceUnavailableException(ServiceDescriptor descriptor, String message) {
        this(descriptor, message, null);
    }

    public ServiceUnavailableException(ServiceDescriptor descriptor, String message, Throwable cause) {
        super(message(descriptor, message), cause);
        this.descriptor = descriptor;
    }

    private static String message(ServiceDescriptor descriptor, String message) {
        String msg = "No service [" + descriptor + "] found";
        // The extra text is appended only when it has non-whitespace content, so a null or blank
        // message leaves just the base sentence, while "timeout" adds ": timeout" to it.
        if (StringUtils.hasText(message)) {
            msg += ": " + message;
        }
        return msg;
    }

    public ServiceDescriptor getDescriptor() {
        return descriptor;
    }

}
