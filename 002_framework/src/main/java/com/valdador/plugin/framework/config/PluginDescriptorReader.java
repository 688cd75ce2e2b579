/*
 * Parses a plugin's XML descriptor into a PluginDescriptor. The root element supplies key, name
 * and hook. An optional plugin-details child supplies localized metadata, requirements and a free
 * license, and every other direct child element becomes a module definition. Both entry points
 * lead into doReadDescriptor. There, key, name and module-key problems are gathered in a fresh
 * ValidationStatus for each read and reported together. Unreadable XML and a bad free license
 * abort at once with InvalidPluginException.
 */
package com.valdador.plugin.framework.config;

import static com.valdador.plugin.framework.util.XmlUtils.getAttribute;
import static com.valdador.plugin.framework.util.XmlUtils.getChildElements;
import static com.valdador.plugin.framework.util.XmlUtils.getFirstChildElement;
import static com.valdador.plugin.framework.util.XmlUtils.getOnlyChildElementValue;

import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.config.PluginDetails.LocalizedProperty;
import com.valdador.plugin.framework.config.PluginDetails.PropertyTranslation;
import com.valdador.plugin.framework.license.FreeLicenseValidator;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Requirements;
import com.valdador.plugin.framework.util.PluginFrameworkUtils;
import com.valdador.plugin.framework.util.ValidationUtils;
import com.valdador.plugin.framework.util.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginDescriptorReader {

	/**
	 * Root attributes; DOM returns an empty string for an absent attribute, so a missing hook
	 * yields an empty hook, not null.
	 */
	public static final String KEY_ATTRIBUTE = "key";

	public static final String NAME_ATTRIBUTE = "name";

	public static final String HOOK_ATTRIBUTE = "hook";

	/**
	 * Reserved root child that getModuleDefinitionElements excludes from the modules.
	 */
	public static final String PLUGIN_DETAILS_ELEMENT = "plugin-details";

	public static final String PLUGIN_DETAILS_DESCRIPTION_ELEMENT = "description";

	public static final String PLUGIN_DETAILS_AUTHOR_ELEMENT = "author";

	public static final String LOCALIZED_PROPERTY_ELEMENT = "localized";

	public static final String LOCALIZED_PROPERTY_LANGUAGE_ATTRIBUTE = "language";

	public static final String PLUGIN_DETAILS_DOCUMENTATION_ELEMENT = "documentation";

	public static final String PLUGIN_DETAILS_CHANGELOG_ELEMENT = "changelog";

	/**
	 * Resolves error codes such as plugin.descriptor.key.empty inside each ValidationStatus this
	 * reader creates.
	 */
	private final MessageSource messageSource;

	/**
	 * A new StaticMessageSource has no message codes registered.
	 */
	public PluginDescriptorReader() {
		this(new StaticMessageSource());
	}

	public PluginDescriptorReader(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Fails with MissingPluginDescriptorException before any parsing when the descriptor resource
	 * located for the plugin file does not exist.
	 */
	public PluginDescriptor readDescriptor(File pluginSource) throws InvalidPluginException {
		Assert.notNull(pluginSource, "Plugin file must not be null");
		Resource descriptor = PluginFrameworkUtils.getDescriptorResource(pluginSource);
		if (!descriptor.exists()) {
			throw new MissingPluginDescriptorException();
		}
		return readDescriptor(descriptor);
	}

	/**
	 * Any failure while opening or parsing is wrapped in InvalidPluginException. The finally block
	 * closes the stream on both paths, and closeQuietly accepts the null left when getInputStream
	 * itself threw.
	 */
	public PluginDescriptor readDescriptor(Resource descriptor) throws InvalidPluginException {
		Assert.notNull(descriptor, "Descriptor reasource must not be null");
		InputStream inputStream = null;
		Document document = null;
		try {
			inputStream = descriptor.getInputStream();
			document = XmlUtils.loadDocument(inputStream);
		} catch (Exception e) {
			throw new InvalidPluginException("Nie udało się odczytać pliku XML deskryptora wtyczki", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		ValidationStatus validationStatus = new ValidationStatus();
		validationStatus.setMessageSource(messageSource);
		return doReadDescriptor(document, validationStatus);
	}

	/**
	 * Reads plugin descriptor from the XML document with {@link ValidationStatus}
	 * for messages signaling any errors.
	 * 
	 * @param document         XML document with the descriptor.
	 * @param validationStatus Validation context for errors reporting.
	 * @return Descriptor representation.
	 */
	protected PluginDescriptor doReadDescriptor(Document document, ValidationStatus validationStatus)
			throws InvalidPluginDescriptorException {
		Assert.notNull(document, "Document must not be null");
		Assert.notNull(validationStatus, "ValidationStatus must not be null");
		Element root = document.getDocumentElement();
		String key = root.getAttribute(KEY_ATTRIBUTE);
		String name = root.getAttribute(NAME_ATTRIBUTE);
		String hook = root.getAttribute(HOOK_ATTRIBUTE);

		// Validation only records errors, so reading goes on and module errors are collected too;
		// the exception comes at the end.
		validateDescriptor(key, name, validationStatus);
		// Details are read even when the key failed validation, and a bad free license throws here
		// before module errors are collected.
		PluginDetails details = readPluginDetails(getFirstChildElement(PLUGIN_DETAILS_ELEMENT, root), key);
		List<ModuleDefinition> moduleDefinitions = readModuleDefinitions(getModuleDefinitionElements(root),
				validationStatus);
		if (validationStatus.isValid()) {
			return new PluginDescriptor(key, name, hook, details, moduleDefinitions);
		} else {
			throw new InvalidPluginDescriptorException(validationStatus);
		}
	}

	/**
	 * A blank key reports only key.empty, never key.invalid as well. The name check is
	 * independent, so missing key and name give two errors.
	 */
	protected void validateDescriptor(String key, String name, ValidationStatus validationStatus) {
		if (!StringUtils.hasText(key)) {
			validationStatus.error("plugin.descriptor.key.empty");
		} else if (!ValidationUtils.isProperKey(key)) {
			validationStatus.error("plugin.descriptor.key.invalid");
		}
		if (!StringUtils.hasText(name)) {
			validationStatus.error("plugin.descriptor.name.empty");
		}
	}

	protected PluginDetails readPluginDetails(Element details, String pluginKey) {

		// Without plugin-details the plugin has no metadata and needs a license.
		if (details == null) {
			return PluginDetails.none();
		}
		// The free license is read first because it decides whether the requirements demand a
		// license.
		return PluginDetails.builder()
				.requirements(getRequirements(details, readFreeLicense(details, pluginKey)))
				.description(getLocalizedProperty(PLUGIN_DETAILS_DESCRIPTION_ELEMENT, details))
				.author(getLocalizedProperty(PLUGIN_DETAILS_AUTHOR_ELEMENT, details))
				.documentation(getUriTemplate(PLUGIN_DETAILS_DOCUMENTATION_ELEMENT, details))
				.changelog(getUriTemplate(PLUGIN_DETAILS_CHANGELOG_ELEMENT, details))
				.build();
	}

	/**
	 * Returns null when the element is absent. getElementsByTagName matches localized elements at
	 * any depth, not only direct children. Two localized children with languages en and pl give
	 * two translations; plain text gives one, tagged with the JVM default language.
	 */
	private LocalizedProperty getLocalizedProperty(String name, Element parentElement) {
		Assert.hasText(name, "Property name must not be null");
		Assert.notNull(parentElement, "Parent element must not be null");
		Element element = getFirstChildElement(name, parentElement);
		if (element == null) {
			return null;
		}
		NodeList localized = element.getElementsByTagName(LOCALIZED_PROPERTY_ELEMENT);
		if (localized.getLength() == 0) {
			PropertyTranslation translation = new PropertyTranslation(element.getTextContent(),
					Locale.getDefault().getLanguage());
			return new LocalizedProperty(translation);
		}
		List<PropertyTranslation> translations = new ArrayList<>();
		for (int i = 0; i < localized.getLength(); i++) {
			Element localizedElement = (Element) localized.item(i);
			// A missing language attribute yields an empty string, which PropertyTranslation
			// rejects with IllegalArgumentException.
			PropertyTranslation translation = new PropertyTranslation(localizedElement.getTextContent(),
					localizedElement.getAttribute(LOCALIZED_PROPERTY_LANGUAGE_ATTRIBUTE));
			translations.add(translation);
		}
		return new LocalizedProperty(translations.toArray(new PropertyTranslation[translations.size()]));
	}

	/**
	 * Each direct child of requirements becomes a Requirement named by its tag. For example, <core
	 * optional="true">1.0, 2.0</core> gives Requirement(core, [1.0, 2.0], true). A free license
	 * turns licenseRequired off either way.
	 */
	private Requirements getRequirements(Element parentElement, boolean hasFreeLicense) {
		Element requirements = getFirstChildElement("requirements", parentElement);
		if (requirements == null) {
			return Requirements.licenseRequired(!hasFreeLicense);
		}
		return Requirements.builder()
				.licenseRequired(!hasFreeLicense)
				.requirements(getChildElements(requirements).stream().map(element -> {
					String versionText = element.getTextContent();
					// Boolean.valueOf gives true only for the text true in any case; other values
					// or no attribute mean not optional.
					boolean optional = getAttribute("optional", element)
							.map(Boolean::valueOf)
							.orElse(false);
					List<Version> requiredVersions = Arrays.stream(versionText.split(","))
							.map(String::trim)
							.map(Version::parse)
							.collect(Collectors.toList());
					return new Requirement(element.getTagName(), requiredVersions, optional);
				}).collect(Collectors.toList()))
				.build();
	}

	/**
	 * An absent value becomes null; PluginDetails wraps it back into Optional.
	 */
	private URITemplate getUriTemplate(String type, Element parentElement) {
		return getOnlyChildElementValue(type, parentElement)
				.map(URITemplate::new)
				.orElse(null);
	}

	/**
	 * A blank value or any exception from FreeLicenseValidator is rethrown as
	 * InvalidPluginException. The blank-value exception is caught and becomes the cause. The key
	 * passed in may be empty if key validation failed.
	 */
	private boolean readFreeLicense(Element parentElement, String pluginKey) {
		Element freeLicense = getFirstChildElement("free-license", parentElement);
		if (freeLicense == null) {
			return false;
		}
		try {
			String licenseValue = freeLicense.getTextContent();
			if (!StringUtils.hasText(licenseValue)) {
				throw new InvalidPluginException("Free license has invalid value.");
			}
			FreeLicenseValidator.validate(licenseValue, pluginKey);
			return true;
		} catch (Exception e) {
			throw new InvalidPluginException("Free license has invalid value.", e);
		}
	}

	/**
	 * usedKeys is shared across one descriptor's modules so duplicate keys are detected; output
	 * order follows the document.
	 */
	protected List<ModuleDefinition> readModuleDefinitions(List<Element> moduleElements,
			ValidationStatus validationStatus) {
		Assert.notNull(moduleElements, "[Assertion failed] - this argument is required; it must not be null");
		List<String> usedKeys = new ArrayList<>();
		List<ModuleDefinition> modules = new ArrayList<>(moduleElements.size());
		for (Element element : moduleElements) {
			ModuleDefinition moduleDefinition = readModuleDefinition(element, usedKeys, validationStatus);
			modules.add(moduleDefinition);
		}
		return modules;
	}

	/**
	 * The element's tag name is the module type. An invalid module is still returned, and its
	 * errors only mark the status.
	 */
	protected ModuleDefinition readModuleDefinition(Element moduleElement, List<String> usedKeys,
			ValidationStatus validationStatus) {
		String name = moduleElement.getNodeName();
		String key = moduleElement.getAttribute(KEY_ATTRIBUTE);
		if (!StringUtils.hasText(key)) {
			validationStatus.error("plugin.descriptor.module.key.empty", name);
		} else {
			if (!ValidationUtils.isProperKey(key)) {
				validationStatus.error("plugin.descriptor.module.key.invalid", name, key);
			}
			if (usedKeys.contains(key)) {
				validationStatus.error("plugin.descriptor.module.key.duplicated", key);
			}
		}
		// Blank keys are added too, but duplicates are checked only for non-blank keys, so two
		// keyless modules each report just key.empty.
		usedKeys.add(key);
		return new ModuleDefinition(name, key, moduleElement);
	}

	/**
	 * Every direct child element except plugin-details is a module; text, comment and other
	 * non-element nodes are skipped.
	 */
	private List<Element> getModuleDefinitionElements(Element root) {
		Assert.notNull(root, "XML element must not be null");
		NodeList nodes = root.getChildNodes();
		List<Element> result = new ArrayList<>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Element.ELEMENT_NODE && !(node.getNodeName().equals(PLUGIN_DETAILS_ELEMENT))) {
				result.add((Element) node);
			}
		}
		return result;
	}

}
