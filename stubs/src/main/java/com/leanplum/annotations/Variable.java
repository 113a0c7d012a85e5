package com.leanplum.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Leanplum's @Variable (the Leanplum SDK as this app used it is not served): marks a
 * static field as a variable whose value Leanplum may change; the name defaults to the field's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Variable {
    String name() default "";

    String group() default "";
}
