/*
 * Stand-in of the host platform's marker of a scheduled task method
 * (com.talrarex.util.scheduledTasks.annotation.AdvancedTask).
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    /** How the task's name and description are shown: as given, or as message keys. */
    enum Translator {
        NONE, I18N
    }

    String name();

    String description() default "";

    String category() default "";

    boolean cancelable() default false;

    Translator translator() default Translator.NONE;
}
