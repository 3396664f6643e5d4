// Stand-in for the host server: a plain runtime marker naming the product editions a resource serves; nothing checks it.
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ProductMatched {
    String[] value();
}
