/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a Model as a column. Only fields can carry it, so on a Kotlin constructor property it lands on the
 * backing field. unique/onUniqueConflict become a UNIQUE ON CONFLICT column constraint, index a CREATE INDEX, onDelete
 * the ON DELETE action of the REFERENCES clause of a Model-typed field, notNull a NOT NULL constraint.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    enum ConflictAction { ROLLBACK, ABORT, FAIL, IGNORE, REPLACE }

    enum ForeignKeyAction { SET_NULL, SET_DEFAULT, CASCADE, RESTRICT, NO_ACTION }

    String name() default "";

    boolean notNull() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
