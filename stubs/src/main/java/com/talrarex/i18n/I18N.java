/*
 * Stand-in of the host platform's localisation (com.talrarex.i18n.I18N): the message bundle of
 * the configured locale (shark.properties, Locale). The stand-in holds no messages.
 */
package com.talrarex.i18n;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.enhydra.shark.Shark;

public class I18N {

    public ResourceBundle getBundle() {
        final Locale locale = Locale.forLanguageTag(Shark.getInstance().getProperties().getProperty("Locale", "pl"));
        return new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[0][];
            }

            @Override
            public Locale getLocale() {
                return locale;
            }
        };
    }
}
