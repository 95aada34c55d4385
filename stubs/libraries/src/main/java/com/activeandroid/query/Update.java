/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/** new Update(X.class).set("a = ?", 1).where("b = ?", 2).execute(). */
public final class Update implements Sqlable {
    final Class<? extends Model> type;

    public Update(Class<? extends Model> table) {
        this.type = table;
    }

    public Set set(String set, Object... args) {
        return new Set(this, set, args);
    }

    @Override
    public String toSql() {
        return "UPDATE " + TableInfo.quote(TableInfo.get(type).getTableName()) + " ";
    }
}
