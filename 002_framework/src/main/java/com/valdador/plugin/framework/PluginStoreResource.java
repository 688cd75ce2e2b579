package com.valdador.plugin.framework;

import java.io.IOException;
import java.io.InputStream;

/**
 * Facade to access a stored plugin resource.
 *
 */
public interface PluginStoreResource {

	/**
	 * Get relative path to plugin resource
	 *
	 * @return Relative path of the resource
	 */
	String getPath();

	/**
	 * Get absolute path to plugin resource
	 *
	 * @return Absolute path to the resource
	 */
	String getAbsolutePath();

	/**
	 * Open plugin resource as input stream
	 *
	 * @return Input stream pointing to resource
	 */
	InputStream getInputStream() throws IOException;

}
