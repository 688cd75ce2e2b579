package com.valdador.plugin.framework;

import org.springframework.util.Assert;

/**
 * The key of a module, made of the key of its owning plugin and the module key
 * itself, joined with {@link #SEPARATOR}. Module keys need to be unique within
 * the scope of the module's owning plugin.
 *
 * Complete keys solve this uniqueness problem by carrying both keys.
 */
public class CompleteKey {

	public static final String SEPARATOR = ":";

	private String pluginKey;

	private String moduleKey;

	public CompleteKey(String completeKey) throws IllegalArgumentException {
		// Parses first, then copies the parts, so the string form passes the same checks as the
		// two-part constructor.
		this(parse(completeKey));
	}

	public CompleteKey(CompleteKey completeKey) {
		Assert.notNull(completeKey, "Key must not be null");
		this.pluginKey = completeKey.getPluginKey();
		this.moduleKey = completeKey.getModuleKey();
	}

	public CompleteKey(String pluginKey, String moduleKey) {
		Assert.hasText(pluginKey, "Plugin key must not be empty");
		Assert.hasText(moduleKey, "Module key must not be empty");
		Assert.isTrue(!pluginKey.contains(SEPARATOR) && !moduleKey.contains(SEPARATOR),
						"Plugin or module key contains character '" + SEPARATOR + "'");
		this.pluginKey = pluginKey;
		this.moduleKey = moduleKey;
	}

	private static CompleteKey parse(String completeKey) {
		Assert.hasText(completeKey, "Key must not be empty");
		try {
			// Splits at the first separator. Without one, indexOf gives -1 and substring throws;
			// the catch below turns this into IllegalArgumentException. "a:b:c" yields module
			// "b:c", which the constructor then rejects.
			String parsedPluginKey = completeKey.substring(0, completeKey.indexOf(SEPARATOR));
			String parsedModuleKey = completeKey.substring(parsedPluginKey.length() + 1);
			return new CompleteKey(parsedPluginKey, parsedModuleKey);
		} catch (RuntimeException re) {
			throw new IllegalArgumentException("Invalid complete key [" + completeKey + "]", re);
		}
	}

	public String getModuleKey() {
		return moduleKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public String getCompleteKey() {
		return pluginKey + SEPARATOR + moduleKey;
	}

	@Override
	public String toString() {
		return getCompleteKey();
	}

}
