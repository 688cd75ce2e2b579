/*
 * Holds a message code and its arguments and resolves them against a Spring MessageSource, using
 * the locale LocaleContextHolder reports for the current thread at the time of the call. Callers
 * choose between a strict lookup and one that falls back to the code.
 */
package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.Plugin;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class LocalizedMessage {

    private MessageSource messageSource;
    private String code;
    private Object[] arguments;

    /**
     * The plugin's context serves as the message source.
     */
    public LocalizedMessage(Plugin plugin, String code, Object... arguments) {
        this(plugin.getContext(), code, arguments);
    }

    public LocalizedMessage(MessageSource messageSource, String code, Object... arguments) {
        Assert.notNull(messageSource, "MessageSource must not be null");
        this.messageSource = messageSource;
        this.code = code;
        this.arguments = arguments;
    }

    /**
     * NoSuchMessageException from the source is passed on to the caller when it cannot resolve the
     * code.
     */
    public String getRequiredMessage() {
        return messageSource.getMessage(code, arguments, LocaleContextHolder.getLocale());
    }

    public String getMessage() {
        // A null or blank code yields an empty string without consulting the source, and an
        // unresolved code such as "menu.title" is returned as it stands.
        if (!StringUtils.hasText(code)) {
            return "";
        }
        try {
            return getRequiredMessage();
        } catch (NoSuchMessageException e) {
            // no message for this code, fall back to the code itself
        }
        return code;
    }

}
