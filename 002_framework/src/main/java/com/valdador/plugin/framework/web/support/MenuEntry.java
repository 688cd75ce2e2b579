/*
 * A single linked menu item identified by a non-blank key, carrying its link and an optional icon
 * name on top of the label, order and conditions held by MenuItem.
 */
package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.LocalizedMessage;

import java.util.List;

import org.springframework.util.Assert;

public class MenuEntry extends MenuItem {

	private final String key;
	private final WebLink link;

	private String iconName;

	public MenuEntry(String key, WebLink link, LocalizedMessage label, int order, List<Condition> conditions) {
		super(label, conditions, order);
		Assert.hasText(key,
				"[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
		this.key = key;
		this.link = link;
	}
	
	public MenuEntry(String key, WebLink link, LocalizedMessage label, int order, List<Condition> conditions, String iconName) {
		this(key, link, label, order, conditions);
		this.iconName = iconName;
	}

	public String getKey() {
		return key;
	}

	public WebLink getLink() {
		return link;
	}

	public String getLinkPath() {
		// The constructor does not check link for null, so this throws NullPointerException for an
		// entry built without a link.
		return link.getPath();
	}

	public String getIconName() {
		return iconName;
	}

}
