/*
 * Tests module initialisation from descriptor fragments, the ModuleHelper attribute helpers,
 * complete-key checks, menu building, condition filtering and localized messages. The plugin is a
 * dynamic proxy that answers only the calls listed in its switch; any other call throws
 * UnsupportedOperationException, so an unexpected use makes the test fail. The FRAGMENTS
 * descriptor is parsed again by each test that needs it, and its three web-items are used by
 * index. Index 0 has an order and a section condition, index 1 has neither, and index 2 has a
 * non-numeric order and a condition class that cannot be loaded.
 */
package com.valdador.plugin.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuBuilder;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuEntryGroup;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.plugin.framework.web.support.ResourceLink;
import com.valdador.plugin.framework.web.support.Section;
import com.valdador.plugin.framework.web.support.SectionCondition;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.ByteArrayResource;

class ModulesAndMenusTest {

    /**
     * The condition class is written in its binary form with "$", the form that loading a nested
     * class by name requires.
     */
    private static final String FRAGMENTS = """
            <plugin key="demo" name="Demo">
                <web-item key="invoices" label="menu.invoices" order="10">
                    <condition class="com.valdador.plugin.framework.ModulesAndMenusTest$SectionIs"><param name="section">main</param></condition>
                </web-item>
                <web-item key="settings" label="menu.settings"/>
                <web-item key="broken" label="menu.broken" order="first"><condition class="no.such.Condition"/></web-item>
            </plugin>
            """;

    /**
     * The plugin context and label() both read this source; JUnit creates a new test instance per
     * test method, so messages added in one test do not reach another.
     */
    private final StaticMessageSource messages = new StaticMessageSource();

    /** The plugin "demo" as the platform hands it in: key, context (messages, injection), class loader. */
    private final Plugin plugin = stub(Plugin.class, (proxy, method, args) -> switch (method.getName()) {
        case "getKey" -> "demo";
        // This fixed timestamp appears in the resource link path asserted in
        // menuBuiltFromWebFragments.
        case "getLastUpdateDate" -> new Date(1700000000000L);
        // Inside a lambda, getClass() refers to the enclosing test instance, so the test's own
        // class loader is returned.
        case "getClassLoader" -> getClass().getClassLoader();
        case "getContext" -> stub(PluginContext.class, (p, m, a) -> switch (m.getName()) {
            // The code, arguments and locale are passed through unchanged to the shared message
            // source.
            case "getMessage" -> messages.getMessage((String) a[0], (Object[]) a[1], (Locale) a[2]);
            // Dependency injection is reduced to calling the no-argument constructor; this is how
            // getConditions receives a SectionIs instance.
            case "injectDependencies" -> ((Class<?>) a[0]).getDeclaredConstructor().newInstance();
            default -> throw new UnsupportedOperationException(m.getName());
        });
        default -> throw new UnsupportedOperationException(method.getName());
    });

    /** A module of the web-item type. */
    static class WebItem extends ModuleSupport<String> {
        @Override
        protected void initModule() {
        }
    }

    /** Fulfilled in the section named by its "section" parameter; without that parameter isFulfilled() fails. */
    public static class SectionIs implements SectionCondition {
        /**
         * This field stays null until init() is called.
         */
        private Map<String, String> parameters;

        public void init(Map<String, String> parameters) { this.parameters = parameters; }
        /**
         * Without a section context, the condition holds whenever its "section" value is
         * non-empty.
         */
        public boolean isFulfilled() { return !getParameter("section").isEmpty(); }
        /**
         * The condition holds only when the section key equals the "section" parameter exactly.
         */
        public boolean isFulfilled(Section section) { return section.getKey().equals(getParameter("section")); }
        public String getParameter(String name) { return parameters.get(name); }
        public Map<String, String> getParameters() { return parameters; }
    }

    @Test
    void modulesInitialisedFromTheirDefinitions() {
        messages.addMessage("menu.invoices", LocaleContextHolder.getLocale(), "Invoices");
        List<ModuleDefinition> modules = readFragments();
        WebItem invoices = new WebItem();
        // The complete key joins the plugin key and the module key with a colon.
        invoices.init(plugin, modules.get(0));

        assertEquals("demo:invoices", invoices.getKey().getCompleteKey());
        assertEquals(String.class, invoices.getObjectClass());
        assertEquals(10, ModuleHelper.getOrder(modules.get(0)));
        // A web-item without an order gets Integer.MAX_VALUE, which places it after all ordered
        // items.
        assertEquals(Integer.MAX_VALUE, ModuleHelper.getOrder(modules.get(1)));
        assertEquals("menu.settings", ModuleHelper.getAttribute("label", modules.get(1)));
        // With a default, a missing attribute yields that default, whereas the two-argument form
        // throws (checked in the next test).
        assertEquals("default.png", ModuleHelper.getAttribute("icon", modules.get(1), "default.png"));
        assertEquals("Invoices", ModuleHelper.getLocalizedMessage("label", plugin, modules.get(0)).getMessage());
        List<Condition> conditions = ModuleHelper.getConditions(plugin, modules.get(0));
        // The <param> children of <condition> reach the condition through init().
        assertEquals(Map.of("section", "main"), conditions.get(0).getParameters());
    }

    @Test
    void improperKeysAndModuleAttributesAreRefused() {
        List<ModuleDefinition> modules = readFragments();

        assertEquals("invoices", new CompleteKey("demo:invoices").getModuleKey());
        // A complete key needs exactly one colon, so both a missing and an extra separator are
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new CompleteKey("demo"));
        assertThrows(IllegalArgumentException.class, () -> new CompleteKey("demo:a:b"));
        assertThrows(IllegalArgumentException.class, () -> ModuleHelper.getAttribute("icon", modules.get(1)));
        // The value "first" is not a number, so the order cannot be read.
        assertThrows(IllegalArgumentException.class, () -> ModuleHelper.getOrder(modules.get(2)));
        // The class no.such.Condition cannot be loaded, and that surfaces as a PluginsException.
        assertThrows(PluginsException.class, () -> ModuleHelper.getConditions(plugin, modules.get(2)));
    }

    @Test
    void menuBuiltFromWebFragments() {
        Map<String, Menu> menus = new HashMap<>();
        MenuBuilder.Builder builder = new MenuBuilder.Builder(menus);
        // Adds an unordered resource entry, a single entry with order 20 and a group with order 10
        // that holds one entry.
        MenuBuilder fragments = (section, sections) -> sections.section(section)
                .addEntry("help", new ResourceLink(plugin, "help.html"), label("Help"))
                .addItem(new MenuEntry("settings", () -> "/settings", label("Settings"), 20, null))
                .addItem(new MenuEntryGroup(label("Invoices"), 10)
                        .addEntry(new MenuEntry("list", () -> "/invoices", label("List"), 1, null)));

        fragments.menu("main", builder);

        Menu menu = menus.get("main");
        assertSame(menu, builder.section("main"));
        // Items are sorted by order: the group (10), then settings (20), then help, which was
        // added without an order and comes last.
        assertEquals(List.of("Invoices", "Settings", "Help"), labels(menu.getItems()));
        // Single entries are only the top-level entries, so the group's "list" is absent. The
        // resource link is built from the plugin key, the last-update millis and the file name.
        assertEquals(List.of("/settings", "/plugin/demo/resources/1700000000000/help.html"),
                menu.getSingleEntries().stream().map(MenuEntry::getLinkPath).toList());
    }

    @Test
    void menuItemsFilteredByTheirConditions() {
        List<Condition> inMain = List.of(condition(Map.of("section", "main")));
        List<Condition> inOther = List.of(condition(Map.of("section", "other")));
        // With no "section" parameter, this condition throws when it is checked.
        List<Condition> failing = List.of(condition(Map.of()));
        Menu menu = new Menu("main")
                .addItem(new MenuEntry("a", () -> "/a", label("A"), 1, inMain))
                .addItem(new MenuEntry("b", () -> "/b", label("B"), 2, failing))
                .addItem(new MenuEntryGroup(label("G1"), 3)
                        .addEntry(new MenuEntry("c", () -> "/c", label("C"), 1, inMain))
                        .addEntry(new MenuEntry("d", () -> "/d", label("D"), 2, inOther)))
                .addItem(new MenuEntryGroup(label("G2"), 4)
                        .addEntry(new MenuEntry("e", () -> "/e", label("E"), 1, inOther)));

        // B is dropped because its condition throws, so a failing condition counts as unfulfilled.
        // G2 survives because, with no section given, "other" is a non-empty value.
        assertEquals(List.of("A", "G1", "G2"), labels(menu.applyConditions().getItems()));
        // Section is instantiated here through an empty anonymous subclass.
        Menu inMainSection = menu.applyConditions(new Section("main") {});
        // In section main, G2 loses its only entry and is dropped entirely; G1 keeps only C.
        assertEquals(List.of("A", "G1"), labels(inMainSection.getItems()));
        assertEquals(List.of("C"), labels(((MenuEntryGroup) inMainSection.getItems().get(1)).getMenuEntries()));
    }

    @Test
    void localizedMessagesResolvedOrFallBackToCode() {
        messages.addMessage("greeting", LocaleContextHolder.getLocale(), "Hello {0}");

        // The argument "Ann" is substituted into the {0} placeholder.
        assertEquals("Hello Ann", new LocalizedMessage(messages, "greeting", "Ann").getRequiredMessage());
        assertEquals("unknown.code", new LocalizedMessage(messages, "unknown.code").getMessage());
        // A blank code produces an empty message instead of falling back to the code.
        assertEquals("", new LocalizedMessage(messages, " ").getMessage());
        assertThrows(NoSuchMessageException.class, () -> new LocalizedMessage(messages, "unknown.code").getRequiredMessage());
    }

    private List<ModuleDefinition> readFragments() {
        // The descriptor is parsed from in-memory bytes on each call, so every test gets fresh
        // module definitions.
        return new PluginDescriptorReader().readDescriptor(new ByteArrayResource(FRAGMENTS.getBytes(StandardCharsets.UTF_8))).getModules();
    }

    private LocalizedMessage label(String code) {
        return new LocalizedMessage(messages, code);
    }

    private static Condition condition(Map<String, String> parameters) {
        SectionIs condition = new SectionIs();
        condition.init(parameters);
        return condition;
    }

    private static List<String> labels(List<? extends MenuItem> items) {
        return items.stream().map(MenuItem::getLabel).toList();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler answers) {
        // The proxy implements the single given interface and sends every call to the handler.
        return (T) Proxy.newProxyInstance(ModulesAndMenusTest.class.getClassLoader(), new Class<?>[] {type}, answers);
    }
}
