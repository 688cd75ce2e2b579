package com.valdador.plugin.framework.web.support;

import org.springframework.util.Assert;

/**
 * Abstract definition useful for static section references and further expansion
 * of section features.
 */
public abstract class Section {

	private final String key;

	/**
	 * The key must have text and cannot change after construction.
	 */
	public Section(String key) {
		Assert.hasText(key,
				"[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		this.key = key;
	}

	/**
	 * Returns unique identifier of this section.
	 */
	public String getKey() {
		return key;
	}

}
