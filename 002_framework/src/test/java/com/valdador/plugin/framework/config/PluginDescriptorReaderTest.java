/*
 * Tests PluginDescriptorReader, which reads a plugin descriptor either from a plugin jar written
 * to a temporary folder or from XML held in memory. One group of tests checks the parsed key,
 * name, hook, modules, requirements, documentation template and localized description. The rest
 * check what is refused: a jar with no descriptor, XML that does not parse, descriptors that fail
 * validation, and free-license values that are blank or wrong. Validation error codes are captured
 * by a MessageSource that records every code it is asked for, so a test can assert which errors
 * were reported and in what order.
 */
package com.valdador.plugin.framework.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.framework.FrameworkConstants;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.ByteArrayResource;

class PluginDescriptorReaderTest {

    /**
     * The archive requirement lists two versions in one comma-separated text and is marked
     * optional, while platform is mandatory. The documentation text carries spaces on both sides,
     * which the reader is expected to trim.
     */
    private static final String DESCRIPTOR = """
            <plugin key="invoice-tools" name="Invoice tools" hook="com.example.InvoiceHook">
                <plugin-details>
                    <description><localized language="en">Invoices</localized><localized language="pl">Faktury</localized></description>
                    <documentation> https://docs.example.com/{plugin.key}/{plugin.version} </documentation>
                    <requirements>
                        <platform>4.0</platform>
                        <archive optional="true">2.1, 3.0</archive>
                    </requirements>
                </plugin-details>
                <web-item key="invoices"/>
                <servlet key="upload"/>
            </plugin>
            """;

    /**
     * JUnit injects a temporary directory for each test, so the fixed jar name used by jar never
     * clashes between tests.
     */
    @TempDir
    Path dir;

    /** A plugin jar's descriptor read into a PluginDescriptor. */
    @Test
    void readsDescriptorFromPluginJar() throws Exception {
        PluginDescriptor descriptor = new PluginDescriptorReader().readDescriptor(jar(DESCRIPTOR));

        assertEquals("invoice-tools", descriptor.getKey());
        assertEquals("Invoice tools", descriptor.getName());
        assertEquals("com.example.InvoiceHook", descriptor.getHook());
        // Modules are expected in document order, each rendered as element name followed by its
        // key in parentheses.
        assertEquals(List.of("web-item(invoices)", "servlet(upload)"),
                descriptor.getModules().stream().map(ModuleDefinition::toString).toList());
        PluginDetails details = descriptor.getDetails();
        // Compared as sets, so requirement order does not matter. The text "2.1, 3.0" must become
        // a list of two versions.
        assertEquals(Set.of(Requirement.mandatory("platform", Version.parse("4.0")),
                        Requirement.optional("archive", List.of(Version.parse("2.1"), Version.parse("3.0")))),
                details.getRequirements().getRequirements());
        // The template is kept unexpanded at read time, with its surrounding spaces removed;
        // placeholders are filled later by URITemplate.build.
        assertEquals("https://docs.example.com/{plugin.key}/{plugin.version}",
                details.getDocumentation().orElseThrow().getTemplate());
        // The descriptor has no changelog element, so the Optional is empty.
        assertTrue(details.getChangelog().isEmpty());
        // The description is chosen by the locale in LocaleContextHolder when it is read, not when
        // it is parsed, so switching to Polish selects the "pl" text.
        LocaleContextHolder.setLocale(Locale.forLanguageTag("pl"));
        try {
            assertEquals("Faktury", details.getDescription());
        } finally {
            // Resetting in finally keeps the Polish locale from leaking into later tests on the
            // same thread, even if the assertion fails.
            LocaleContextHolder.resetLocaleContext();
        }
    }

    /** A documentation or changelog link built for a plugin reference. */
    @Test
    void uriTemplateBuiltForPluginReference() {
        URITemplate changelog = new URITemplate("https://docs.example.com/{plugin.key}/{plugin.version}/changelog");

        // The placeholders take the reference's key and version; version "1.2" is written as
        // "1.2.0", with the missing patch filled with zero.
        assertEquals(URI.create("https://docs.example.com/invoice-tools/1.2.0/changelog"),
                changelog.build(new Reference("invoice-tools", Version.parse("1.2"))));
    }

    @Test
    void jarWithoutDescriptorIsRefused() {
        // jar(null) writes a jar holding only readme.txt, so there is no entry under the
        // descriptor file name.
        assertThrows(MissingPluginDescriptorException.class, () -> new PluginDescriptorReader().readDescriptor(jar(null)));
    }

    @Test
    void invalidDescriptorIsRefused() {
        // An unclosed plugin element is not well-formed XML. It must fail as the general
        // InvalidPluginException, not the validation subclass, and keep the parser failure as its
        // cause.
        InvalidPluginException unreadable = assertThrows(InvalidPluginException.class,
                () -> read(new StaticMessageSource(), "<plugin key='a' name='A'>"));
        assertFalse(unreadable instanceof InvalidPluginDescriptorException);
        assertNotNull(unreadable.getCause());

        List<String> errors = new ArrayList<>();
        InvalidPluginDescriptorException invalid = assertThrows(InvalidPluginDescriptorException.class,
                () -> read(recording(errors), "<plugin key='a'><web-item/><web-item key='x'/><servlet key='x'/></plugin>"));
        assertFalse(invalid.getStatus().isValid());
        // The expected order is the plugin-level check first, then the module checks in document
        // order.
        assertEquals(List.of("plugin.descriptor.name.empty", "plugin.descriptor.module.key.empty",
                "plugin.descriptor.module.key.duplicated"), errors);
    }

    @Test
    void improperPluginAndModuleKeysAreRefused() {
        List<String> errors = new ArrayList<>();
        assertThrows(InvalidPluginDescriptorException.class,
                () -> read(recording(errors), "<plugin key='invoice:tools' name='A'><web-item key='a/b'/></plugin>"));
        // A colon in the plugin key and a slash in the module key are both rejected, each with its
        // own code.
        assertEquals(List.of("plugin.descriptor.key.invalid", "plugin.descriptor.module.key.invalid"), errors);
    }

    /** Without a free-license element the plugin needs a license. */
    @Test
    void descriptorWithoutFreeLicenseRequiresLicense() {
        // Both the case with plugin-details but no free-license and the case with no
        // plugin-details at all must require a license.
        for (String xml : List.of("<plugin key='a' name='A'><plugin-details><description>d</description></plugin-details></plugin>",
                "<plugin key='a' name='A'/>")) {
            assertTrue(read(new StaticMessageSource(), xml).getDetails().getRequirements().isLicenseRequired(), xml);
        }
    }

    @Test
    void blankOrWrongFreeLicenseIsRefused() {
        // A whitespace-only token and any other unaccepted token fail with the same fixed message.
        for (String token : List.of("  ", "wrong-token")) {
            InvalidPluginException refused = assertThrows(InvalidPluginException.class, () -> read(new StaticMessageSource(),
                    "<plugin key='a' name='A'><plugin-details><free-license>" + token + "</free-license></plugin-details></plugin>"));
            assertEquals("Free license has invalid value.", refused.getMessage());
        }
    }

    private static PluginDescriptor read(MessageSource messages, String xml) {
        // readDescriptor also accepts a Spring Resource. The XML is encoded as UTF-8 bytes, and
        // the given MessageSource is handed to the reader for its error texts.
        return new PluginDescriptorReader(messages).readDescriptor(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Records the codes of the validation errors, in order. */
    private static MessageSource recording(List<String> codes) {
        return new StaticMessageSource() {
            @Override
            protected String getMessageInternal(String code, Object[] args, Locale locale) {
                codes.add(code);
                return code;
            }
        };
    }

    /** A plugin jar holding {@code descriptor}, or only a readme when it is null. */
    private File jar(String descriptor) throws Exception {
        Path jar = dir.resolve("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The descriptor is placed at the jar root under the framework's descriptor file name;
            // when descriptor is null a readme entry is written instead, so the jar is still
            // valid.
            out.putNextEntry(new JarEntry(descriptor != null ? FrameworkConstants.DESCRIPTOR_FILENAME : "readme.txt"));
            out.write((descriptor != null ? descriptor : "no descriptor").getBytes(StandardCharsets.UTF_8));
        }
        return jar.toFile();
    }
}
