/*
 * Stand-in of the host platform's configured setter parameter: the id of the variable it names
 * and that variable's current value.
 */
package com.valdador.pwfl.form.util.object;

public class CustomParameter {

    private final String id;
    private final String value;

    public CustomParameter(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
