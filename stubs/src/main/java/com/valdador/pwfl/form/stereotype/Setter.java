/*
 * Stand-in of the host platform's marker of a variables setter class: its description and the
 * labels of its configured parameters.
 */
package com.valdador.pwfl.form.stereotype;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Setter {

    String description();

    String[] parameters();
}
