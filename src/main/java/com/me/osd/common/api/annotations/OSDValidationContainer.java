/*
 * Holds repeated OSDValidation annotations on a method, so that getAnnotationsByType can still
 * return them in declaration order at runtime.
 */
package com.me.osd.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target(value = {ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OSDValidationContainer {

    OSDValidation[] value();

}
