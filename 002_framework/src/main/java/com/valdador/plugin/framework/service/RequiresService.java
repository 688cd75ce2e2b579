/*
 * Runtime, inherited type annotation naming a required service, the interface classes it must
 * offer, and a filter that is empty unless set.
 */
package com.valdador.plugin.framework.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface RequiresService {

    String service();

    Class<?>[] interfaceClass();

    String filter() default "";

}
