/*
 * Stand-in of the host platform's marker of a hook class (e.g. a user-creation hook).
 */
package com.valdador.pwfl.hook.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Hook {
}
