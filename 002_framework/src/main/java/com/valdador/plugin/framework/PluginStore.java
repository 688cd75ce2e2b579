package com.valdador.plugin.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.core.io.Resource;

/**
 * Access to a plugin's storage to store and retrieve plugin resources.
 * To retrieve references to stored resources files, the resource name must be used.
 *
 */
public interface PluginStore {

	/**
	 * Get all stored resources of plugin.
	 *
	 * @return Map of string and plugin store resource
	 */
	Map<String, PluginStoreResource> getStoredResources();

	/**
	 * Store a resource from an {@link InputStream}.
	 *
	 * @param resourceName the name of this resource
	 * @param input InputStream containing data of the file
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, InputStream input) throws IOException;

	/**
	 * Store a resource from an {@link InputStream}.
	 *
	 * @param resourceName the name of this resource
	 * @param input InputStream containing data of the file
	 * @param overwrite if the resource is to be overwritten
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, InputStream input, boolean overwrite) throws IOException;

	/**
	 * Store a resource from a {@link Resource}.
	 *
	 * @param resourceName the name of this resource
	 * @param resource {@link Resource} containing data of the file
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, Resource resource) throws IOException;

	/**
	 * Store a resource from a {@link Resource}.
	 *
	 * @param resourceName the name of this resource
	 * @param resource {@link Resource} containing data of the file
	 * @param overwrite if the resource is to be overwritten
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, Resource resource, boolean overwrite) throws IOException;

	/**
	 * Store a resource from a {@link File}.
	 *
	 * @param resourceName the name of this resource
	 * @param file {@link File} containing data of the file
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, File file) throws IOException;

	/**
	 * Store a resource from a {@link File}.
	 *
	 * @param resourceName the name of this resource
	 * @param file {@link File} containing data of the file
	 * @param overwrite if the resource is to be overwritten
	 * @return Resource file saved
	 * @throws IOException
	 */
	PluginStoreResource store(String resourceName, File file, boolean overwrite) throws IOException;

	/**
	 * Read plugin file from resource path
	 *
	 * @param resourceName Resource path
	 * @return PluginStoreResource
	 */
	PluginStoreResource read(String resourceName) throws IOException;

	/**
	 * Delete resource from store.
	 *
	 * @param resourceName Name of resource
	 */
	void delete(final String resourceName);

	/**
	 * Delete specified resource.
	 *
	 * @param resource Resource file
	 */
	void delete(PluginStoreResource resource);

	/**
	 * Delete all resources from plugin.
	 */
	void clear();
}
