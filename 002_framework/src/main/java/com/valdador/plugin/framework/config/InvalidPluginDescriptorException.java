/*
 * Exception that carries the ValidationStatus from a failed descriptor check, so a handler can
 * read the collected errors and warnings through getStatus.
 */
package com.valdador.plugin.framework.config;

/**
 * Thrown when plugin descriptor is invalid.
 */
public class InvalidPluginDescriptorException extends InvalidPluginException {

    private ValidationStatus status;

    /**
     * Implicitly calls the superclass no-argument constructor, so no message or cause is set.
     */
    public InvalidPluginDescriptorException(ValidationStatus status) {
        this.status = status;
    }

    public InvalidPluginDescriptorException(String message, ValidationStatus status, Throwable throwable) {
        super(message, throwable);
        this.status = status;
    }

    public ValidationStatus getStatus() {
        return status;
    }
}
