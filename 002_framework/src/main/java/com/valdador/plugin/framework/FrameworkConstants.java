/*
 * Shared static string constants for the plugin framework; the class is abstract and never
 * instantiated here.
 */
package com.valdador.plugin.framework;

public abstract class FrameworkConstants {

	public static final String DESCRIPTOR_FILENAME = "valdador-plugin.xml";

	public static final String PLUGIN_SERVLET_PATH = "/plugin";

}
