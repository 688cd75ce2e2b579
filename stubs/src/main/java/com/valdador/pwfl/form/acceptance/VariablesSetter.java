/*
 * Stand-in of the host platform's variables setter: called when an acceptance form is processed;
 * the platform applies the returned variable map.
 */
package com.valdador.pwfl.form.acceptance;

import java.util.Map;

import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

public interface VariablesSetter {

    Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... parameters);
}
