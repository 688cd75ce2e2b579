/*
 * Groups menu entries under one header, re-sorting them by order after each addition and exposing
 * them only as a read-only view. applyConditions first checks the group's own conditions through
 * MenuItem, then keeps only the entries that pass for the section, returning either a new group or
 * null.
 */
package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.core.OrderComparator;
import org.springframework.util.Assert;

/**
 * Used in menu definition object model to group several menu entries under one
 * header.
 */
public class MenuEntryGroup extends MenuItem {

	private final List<MenuEntry> entries = new ArrayList<>();

	public MenuEntryGroup(LocalizedMessage label, int order) {
		this(label, order, null);
	}

	public MenuEntryGroup(LocalizedMessage label, int order, List<Condition> conditions) {
		super(label, conditions, order);
	}

	public MenuEntryGroup addEntry(MenuEntry entry) {
		Assert.notNull(entry, "[Assertion failed] - this argument is required; it must not be null");
		entries.add(entry);
		Collections.sort(entries, OrderComparator.INSTANCE);
		return this;
	}

	public MenuEntryGroup addEntries(Collection<MenuEntry> entries) {
		Assert.notNull(entries, "[Assertion failed] - this argument is required; it must not be null");
		this.entries.addAll(entries);
		Collections.sort(this.entries, OrderComparator.INSTANCE);
		return this;
	}

	public List<MenuEntry> getMenuEntries() {
		return Collections.unmodifiableList(entries);
	}

	@Override
	public MenuEntryGroup applyConditions(Section section) {
		// The superclass returns either this or null, so the cast is always to this same group.
		MenuEntryGroup group = (MenuEntryGroup) super.applyConditions(section);
		if (group != null) {
			List<MenuEntry> result = new ArrayList<>();

			for (MenuEntry entry : entries) {
				if (entry.meetsCondition(section)) {
					result.add(entry);
				}
			}
			// A group whose entries all fail is dropped entirely, e.g. a group with two entries
			// that both fail yields null rather than an empty header.
			if (result.isEmpty()) {
				return null;
			} else {
				// The view copies the label, order and conditions but holds only the passing
				// entries, leaving this group's list unchanged.
				MenuEntryGroup view = new MenuEntryGroup(getLabelMessage(), getOrder(), getConditions());
				view.addEntries(result);
				return view;
			}
		}
		return null;
	}

	/**
	 * Checks whether group contains no entries
	 * 
	 * @return true if group does not contain any entry, false otherwise
	 */
	public boolean isEmpty() {
		return this.entries.isEmpty();
	}

}
