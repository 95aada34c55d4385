package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

/**
 * A role of a user (login reply "roles" of a user). All roles are replaced at every account sync.
 */
@Table(name = "Role")
public class Role extends Model {
    @Column(name = "role_id")
    public int roleId;

    @Column(name = "name")
    public String name;

    public Role() {
    }

    public Role(int roleId, String name) {
        this.roleId = roleId;
        this.name = name;
    }

    /**
     * UserRole rows refer to roles, so they are deleted first.
     */
    public static void deleteAll() {
        new Delete().from(Role.class).execute();
    }
}
