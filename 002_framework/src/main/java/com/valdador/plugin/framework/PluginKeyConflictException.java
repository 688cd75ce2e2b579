package com.valdador.plugin.framework;

/**
 * Exception thrown in case a plugin key conflicts with the key of the plugin being updated.
 *
 */
public class PluginKeyConflictException extends PluginFrameworkException {

	private String key;

	private String conflictKey;

	public PluginKeyConflictException(String key, String conflictKey) {
		// No message is passed up; getMessage builds it from both keys on each call, printing
		// "null" for a missing key.
		super();
		this.key = key;
		this.conflictKey = conflictKey;
	}

	/**
	 * @return key of the plugin that already exists.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @return key that has been used for update
	 */
	public String getConflictKey() {
		return conflictKey;
	}

	@Override
	public String getMessage() {
		return "Plugin key conflict - attempted to update [" + key + "] with [" + conflictKey + "]";
	}
}
