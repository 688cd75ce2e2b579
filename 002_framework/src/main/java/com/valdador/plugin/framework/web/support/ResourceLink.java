/*
 * Builds the URL path of a plugin's static resource from the servlet path, the plugin key and the
 * plugin's last update time.
 */
package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.FrameworkConstants;
import com.valdador.plugin.framework.Plugin;

import org.springframework.util.Assert;

public class ResourceLink implements WebLink {

	private final String path;

	private final String pluginPath;

	public ResourceLink(Plugin plugin, String path) {
		Assert.notNull(plugin, "Plugin must not be null");
		Assert.notNull(path, "Path must not be null");
		// Adds a leading slash when missing, so "css/a.css" and "/css/a.css" both give
		// "/css/a.css".
		this.path = (path.startsWith("/") ? path : "/" + path);
		// The prefix is fixed at construction, so a later plugin update does not change this
		// link's path.
		this.pluginPath = FrameworkConstants.PLUGIN_SERVLET_PATH + "/" + plugin.getKey() + "/resources/"
				+ plugin.getLastUpdateDate().getTime();
	}

	@Override
	public String getPath() {
		return this.pluginPath + this.path;
	}
}
