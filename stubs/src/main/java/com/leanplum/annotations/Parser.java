package com.leanplum.annotations;

import com.leanplum.Leanplum;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Stand-in for Leanplum's annotation parser: reads the static fields marked {@link Variable} of
 * the given classes and registers each with Leanplum under its name (group.name when a group is
 * set), its current value being the default.
 */
public final class Parser {
    private Parser() {
    }

    public static void parseVariablesForClasses(Class<?>... classes) {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                Variable variable = field.getAnnotation(Variable.class);
                if (variable == null || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String name = variable.name().length() > 0 ? variable.name() : field.getName();
                if (variable.group().length() > 0) {
                    name = variable.group() + "." + name;
                }
                try {
                    field.setAccessible(true);
                    Leanplum.defineVariable(name, field);
                } catch (SecurityException ignored) {
                }
            }
        }
    }
}
