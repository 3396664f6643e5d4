/*
 * Marker read at runtime from resource classes; checkOSDEnabled decides whether the OSD module
 * switch is consulted before requests are allowed.
 */
package com.me.osd.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface OSDEnabled {

    boolean checkOSDEnabled() default false;

}
