/*
 * Holds a plugin's optional metadata: localized description and author, requirements, and
 * documentation and changelog URI templates, built through the Lombok builder. Localized values
 * resolve to one string for the current locale and fall back to the first translation.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.requirements.Requirements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.Builder;
import lombok.Value;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;

@Value
@Builder
public class PluginDetails {

    LocalizedProperty description;
    LocalizedProperty author;
    Requirements requirements;
    URITemplate documentation;
    URITemplate changelog;

    /**
     * Used when a descriptor has no plugin-details: every other property stays null and a license
     * is required.
     */
    public static PluginDetails none() {
        return PluginDetails.builder()
                .requirements(Requirements.licenseRequired(true))
                .build();
    }

    /**
     * Resolves against the locale LocaleContextHolder holds for the current thread; null when no
     * description was given.
     */
    public String getDescription() {
        return description != null ? description.getValue() : null;
    }

    public String getAuthor() {
        return author != null ? author.getValue() : null;
    }

    public Optional<URITemplate> getDocumentation() {
        return Optional.ofNullable(documentation);
    }

    public Optional<URITemplate> getChangelog() {
        return Optional.ofNullable(changelog);
    }

    public static class LocalizedProperty {

        private List<PropertyTranslation> translations = new ArrayList<>();

        public LocalizedProperty(PropertyTranslation... translations) {
            // At least one translation is enforced here, so the fallback in getValue always has a
            // first element.
            Assert.notEmpty(translations, "At least one property translation is required");
            Collections.addAll(this.translations, translations);
        }

        public String getValue() {
            return getValue(LocaleContextHolder.getLocale());
        }

        /**
         * Only the language part is compared, so en_US matches a translation tagged en. With no
         * match, the first translation in declaration order wins.
         */
        public String getValue(Locale locale) {
            for (PropertyTranslation translation : translations) {
                if (translation.getLanguage().equals(locale.getLanguage())) {
                    return translation.getText();
                }
            }
            // defaulting to first available locale
            return translations.get(0).getText();
        }

    }

    public static class PropertyTranslation {

        private String text;
        private String language;

        public PropertyTranslation(String text, String language) {
            // Language must be non-blank; text is not checked and may be empty.
            Assert.hasText(language, "Language attribute must not be empty");
            this.text = text;
            this.language = language;
        }

        public String getText() {
            return text;
        }

        public String getLanguage() {
            return language;
        }
    }

}
