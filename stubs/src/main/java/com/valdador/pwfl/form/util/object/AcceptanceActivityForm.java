/*
 * Stand-in of the host platform's acceptance form: the live process-variable map of the form.
 */
package com.valdador.pwfl.form.util.object;

import java.util.Map;

public class AcceptanceActivityForm {

    private final Map<String, Object> processContext;

    public AcceptanceActivityForm(Map<String, Object> processContext) {
        this.processContext = processContext;
    }

    public Map<String, Object> getProcessContext() {
        return processContext;
    }
}
