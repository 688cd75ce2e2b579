/*
 * Name/value pair that can only be used inside another annotation, such as the properties of
 * Provides, and is kept at runtime.
 */
package com.valdador.plugin.framework.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ServiceProperty {

    String name();

    String value();

}
