/*
 * Stand-in of the host platform's marker of a scheduled task parameter
 * (com.talrarex.util.scheduledTasks.annotation.TaskParam).
 */
package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface TaskParam {

    String name();

    String description() default "";
}
