/*
 * Callback for contributing menus; Builder wraps a caller-supplied map, creating and storing a
 * section's Menu on first request so that later calls with that name return the same instance.
 */
package com.valdador.plugin.framework.web.support;

import java.util.Map;

import org.springframework.util.Assert;

public interface MenuBuilder {

	void menu(String section, Builder builder);

	class Builder {

		private final Map<String, Menu> menus;

		public Builder(Map<String, Menu> menus) {
			Assert.notNull(menus, "[Assertion failed] - this argument is required; it must not be null");
			this.menus = menus;
		}

		public Menu section(String section) {
			Menu menu = menus.get(section);
			if (menu == null) {
				menu = new Menu(section);
				menus.put(section, menu);
			}
			return menu;
		}

	}

}
