package com.valdador.plugin.framework.util;

import java.util.regex.Pattern;

public abstract class ValidationUtils {

    /**
     * Letters, digits, '.', '_' and '-', starting with a letter or digit. Keys go into URL paths
     * and regex replacements, and ':' separates plugin and module keys, so nothing else passes.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    public static boolean isProperKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

}
