/*
 * Runtime annotation for types that lists interface classes and name/value properties, both empty
 * by default; because it is inherited, subclasses of an annotated class carry it too.
 */
package com.valdador.plugin.framework.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Provides {

    Class<?>[] value() default {};

    ServiceProperty[] properties() default {};

}
