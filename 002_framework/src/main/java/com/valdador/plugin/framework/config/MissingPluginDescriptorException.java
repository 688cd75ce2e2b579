package com.valdador.plugin.framework.config;

/**
 * Thrown when plugin is missing its descriptor.
 */
public class MissingPluginDescriptorException extends InvalidPluginException {

    /**
     * A fixed serial version keeps serialized instances readable after this class is recompiled.
     */
    private static final long serialVersionUID = -2579425396869999664L;
}
