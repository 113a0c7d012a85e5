/*
 * Marks a field as a database column at runtime, so BeanUtil can read by reflection its name and
 * whether it is the primary key.
 */
package com.zenrivio.data.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field annotation of column in database
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.FIELD)
public @interface DataColumn {
    String name();
    boolean primaryKey() default false;
    boolean unique() default false;
    boolean indexed() default false;
}
