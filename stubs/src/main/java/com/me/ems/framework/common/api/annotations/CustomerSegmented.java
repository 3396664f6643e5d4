// Stand-in for the host server: a plain runtime marker; the launcher's request filter sets the X-Customer property for marked resources.
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface CustomerSegmented {
    boolean requireCustomerID() default false;
}
