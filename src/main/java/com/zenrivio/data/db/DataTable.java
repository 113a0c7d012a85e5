package com.zenrivio.data.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class annotation of table in database
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.TYPE)
public @interface DataTable {
    /**
     * Table name used both by the table creator and by inserts and updates.
     */
    String name();
}
