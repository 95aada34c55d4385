package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * Link between a User row and a Role row (both stored as row ids).
 */
@Table(name = "UserRole")
public class UserRole extends Model {
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "role", onDelete = Column.ForeignKeyAction.CASCADE)
    public Role role;

    public UserRole() {
    }

    public UserRole(User user, Role role) {
        this.user = user;
        this.role = role;
    }

    public static void deleteAll() {
        new Delete().from(UserRole.class).execute();
    }
}
