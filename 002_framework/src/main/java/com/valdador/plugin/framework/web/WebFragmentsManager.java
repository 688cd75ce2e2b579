/*
 * Contract for obtaining per-section menus and rebuilding them; getMenuEntries is marked for
 * removal in favour of getMenu.
 */
package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuEntry;

import java.util.List;

public interface WebFragmentsManager {

	@Deprecated(since = "4.2", forRemoval = true)
	List<MenuEntry> getMenuEntries(String section);

	Menu getMenu(String section);

	void refreshInterface();

	void refreshInterface(String section, boolean preserveUserMenu);

}
