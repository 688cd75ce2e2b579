/*
 * Holds the items for one named section, kept sorted by Spring's OrderComparator after every
 * addition, so lower order values come first. getItems and getSingleEntries return new lists, so
 * callers cannot alter the internal list. Both applyConditions variants build a new Menu rather
 * than changing this one: the no-argument form keeps the items whose conditions pass, and the
 * Section form lets each item produce its own filtered view.
 */
package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.support.LocalizedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.core.OrderComparator;
import org.springframework.util.Assert;

public class Menu {

    private final String section;

    private final List<MenuItem> items = new ArrayList<>();

    public Menu(String section) {
        Assert.hasText(section,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        this.section = section;
    }

    public Menu addItem(MenuItem item) {
        Assert.notNull(item, "[Assertion failed] - this argument is required; it must not be null");
        items.add(item);
        // Sorting on each add keeps the list ordered; the sort is stable, so items with equal
        // order stay in insertion order.
        Collections.sort(items, OrderComparator.INSTANCE);
        return this;
    }

    public Menu addItems(Collection<MenuItem> items) {
        Assert.notNull(items, "[Assertion failed] - this argument is required; it must not be null");
        this.items.addAll(items);
        Collections.sort(this.items, OrderComparator.INSTANCE);
        return this;
    }

    public Menu addEntry(String key, WebLink link, LocalizedMessage label) {
        // Integer.MAX_VALUE places these entries after every item with a lower order, e.g. after
        // an entry with order 10.
        addItem(new MenuEntry(key, link, label, Integer.MAX_VALUE, null));
        return this;
    }

    public String getSection() {
        return section;
    }

    public List<MenuItem> getItems() {
        return new ArrayList<>(items);
    }

    public List<MenuEntry> getSingleEntries() {
        List<MenuEntry> entries = new ArrayList<>();
        for (MenuItem item : items) {
            // Groups are skipped, so entries nested inside a MenuEntryGroup are not included.
            if (item instanceof MenuEntry) {
                entries.add((MenuEntry) item);
            }
        }
        return entries;
    }

    public Menu applyConditions() {
        return filter(MenuItem::meetsCondition);
    }

    public Menu applyConditions(Section section) {
        Assert.notNull(section, "[Assertion failed] - this argument is required; it must not be null");
        Menu conditionMenu = new Menu(getSection());
        for (MenuItem item : items) {
            MenuItem view = item.applyConditions(section);
            if (view != null) {
                conditionMenu.addItem(view);
            }
        }
        return conditionMenu;
    }

    private Menu filter(Predicate<MenuItem> predicate) {
        Menu menu = new Menu(getSection());
        menu.addItems(items.stream().filter(predicate).collect(Collectors.toList()));
        return menu;
    }

}
