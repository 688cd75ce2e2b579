/*
 * Collects validation errors and warnings as message strings, each resolved through an optional
 * MessageSource for the current thread's locale, then logged and stored. The status counts as
 * valid only while no error has been recorded, and warnings never affect it. setMessageSource must
 * come before error or warning, because messages added earlier are stored unresolved.
 */
package com.valdador.plugin.framework.config;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;

/**
 * Status of plugin validation.
 */
public class ValidationStatus {

    private static final Logger logger = LoggerFactory.getLogger(ValidationStatus.class);

    private MessageSource messageSource;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Returns the key itself when no MessageSource is set or the key is unknown, so a message is
     * never dropped, but in that fallback the args are not applied.
     */
    private String getLocalizedMessage(String message, Object... args) {
        Assert.hasText(message, "Validation message must not be empty");

        if (messageSource != null) {
            try {
                return messageSource.getMessage(message, args, LocaleContextHolder.getLocale());
            } catch (NoSuchMessageException e) {
                logger.warn("No message for key [" + message + "]", e);
                return message;
            }
        } else {
            return message;
        }
    }

    public void error(String message, Object... args) {
        String localizedMessage = getLocalizedMessage(message, args);
        logger.error("Validation (error): " + localizedMessage);
        this.errors.add(localizedMessage);
    }

    public void warning(String message, Object... args) {
        String localizedMessage = getLocalizedMessage(message, args);
        logger.warn("Validation (warning): " + localizedMessage);
        this.warnings.add(localizedMessage);
    }

    public boolean isValid() {
        return errors.size() == 0;
    }
}
