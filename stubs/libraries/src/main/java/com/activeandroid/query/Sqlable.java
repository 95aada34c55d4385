/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

/** A query part that renders as SQL. */
public interface Sqlable {
    String toSql();
}
