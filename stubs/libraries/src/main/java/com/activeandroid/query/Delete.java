/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** new Delete().from(X.class).where("a = ?", 1).execute() deletes the matching rows (all rows without where). */
public final class Delete implements Sqlable {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    @Override
    public String toSql() {
        return "DELETE ";
    }
}
