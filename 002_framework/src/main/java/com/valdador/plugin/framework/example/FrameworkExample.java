/*
 * Writes a jar that holds the bundled plugin descriptor, reads it back with PluginDescriptorReader
 * and prints its key, name and licence flag. Next, it combines the example host's capabilities
 * with three plugin capabilities, one of them stopped, and prints each declared requirement beside
 * the resolution Capabilities gives it. Last, a MenuBuilder lambda turns web-item modules of the
 * requested section into menu entries whose labels come from a StaticMessageSource. The entries of
 * "main-menu" are then printed with their order, label and link.
 */
package com.valdador.plugin.framework.example;

import com.valdador.plugin.framework.FrameworkConstants;
import com.valdador.plugin.framework.Host;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.requirements.Capabilities;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.support.LocalizedMessage;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuBuilder;
import com.valdador.plugin.framework.web.support.MenuEntry;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;

/**
 * Reads the descriptor of a small plugin jar, resolves its requirements against a host and
 * builds the plugin's menu.
 */
public class FrameworkExample {

    /** The host: it fulfils "platform" 4.2 itself. */
    static class ExampleHost implements Host {

        @Override
        public Set<Reference> fulfilledRequirements() {
            // This is the only reference the host claims to satisfy by itself.
            return Set.of(new Reference("platform", Version.parse("4.2")));
        }

        @Override
        public boolean hasFeature(String feature) {
            // The example host reports no features at all.
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        File jar = writePluginJar();
        PluginDescriptor descriptor = new PluginDescriptorReader().readDescriptor(jar);
        System.out.println("Plugin " + descriptor.getKey() + " (" + descriptor.getName() + "), licence required: "
                + descriptor.getDetails().getRequirements().isLicenseRequired());

        // Besides the host's own capabilities, the resolver sees two active plugins and one
        // installed but stopped plugin (mail).
        Capabilities capabilities = Capabilities.builder()
                .hostCapabilities(new ExampleHost().capabilities())
                .pluginCapability(new Capabilities.PluginCapability(new Reference("archive", Version.parse("3.0.2")), Plugin.PluginState.ACTIVE))
                .pluginCapability(new Capabilities.PluginCapability(new Reference("reports", Version.parse("1.4")), Plugin.PluginState.ACTIVE))
                .pluginCapability(new Capabilities.PluginCapability(new Reference("mail", Version.parse("1.1")), Plugin.PluginState.STOPPED))
                .build();
        for (Requirement requirement : descriptor.getDetails().getRequirements().getRequirements()) {
            // The resolution prints as its type name, with the available version added for a
            // mismatch, e.g. "VERSION_MISMATCH (available 1.1)".
            System.out.println("  requires " + requirement + " -> " + capabilities.resolve(requirement));
        }

        // The messages are registered under the current LocaleContextHolder locale, so that
        // LocalizedMessage lookups in that same locale find them.
        StaticMessageSource messages = new StaticMessageSource();
        messages.addMessage("menu.invoices", LocaleContextHolder.getLocale(), "Invoices");
        messages.addMessage("menu.settings", LocaleContextHolder.getLocale(), "Invoice settings");
        // The lambda receives the requested section and the builder; it skips modules of other
        // types and web-items whose "section" attribute differs.
        MenuBuilder webFragments = (section, builder) -> {
            for (ModuleDefinition module : descriptor.getModules()) {
                if (module.getType().equals("web-item") && section.equals(ModuleHelper.getAttribute("section", module))) {
                    // The link is captured in a local variable so the WebLink lambda can return it
                    // later.
                    String link = ModuleHelper.getAttribute("link", module);
                    // The "label" attribute holds a message code that LocalizedMessage resolves
                    // through the message source.
                    builder.section(section).addItem(new MenuEntry(module.getKey(), () -> link,
                            new LocalizedMessage(messages, ModuleHelper.getAttribute("label", module)),
                            ModuleHelper.getOrder(module), null));
                }
            }
        };
        // The Builder stores each section's Menu in this map under its section key, and the map is
        // read once menu() has run.
        Map<String, Menu> menus = new HashMap<>();
        webFragments.menu("main-menu", new MenuBuilder.Builder(menus));
        Menu menu = menus.get("main-menu");
        System.out.println("Menu " + menu.getSection());
        for (MenuEntry entry : menu.getSingleEntries()) {
            System.out.println("  " + entry.getOrder() + " " + entry.getLabel() + " -> " + entry.getLinkPath());
        }
    }

    /** Packs the shipped descriptor into a plugin jar in a temporary directory. */
    private static File writePluginJar() throws Exception {
        // The temporary directory and the jar inside it are both marked for deletion when the JVM
        // exits.
        File jar = Files.createTempDirectory("framework-example").resolve("invoice-tools.jar").toFile();
        jar.deleteOnExit();
        jar.getParentFile().deleteOnExit();
        try (InputStream xml = FrameworkExample.class.getResourceAsStream("/example/" + FrameworkConstants.DESCRIPTOR_FILENAME);
                JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            // The descriptor is placed at the jar root under the framework's descriptor file name.
            out.putNextEntry(new JarEntry(FrameworkConstants.DESCRIPTOR_FILENAME));
            // Leaving the try block closes the JarOutputStream, which finishes the archive before
            // the file is returned.
            xml.transferTo(out);
        }
        return jar;
    }
}
