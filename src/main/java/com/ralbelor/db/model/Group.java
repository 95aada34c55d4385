package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A questionnaire group a user belongs to (login reply "groups" of a user). The table is not named
 * Group, an SQL keyword.
 */
@Table(name = "Groups")
public class Group extends Model {
    @Column(name = "group_id", index = true)
    public int groupId;

    @Column(name = "name")
    public String name;

    public Group() {
    }

    private Group(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
    }

    /**
     * The stored group with this id, renamed, or a new one; the caller saves it.
     */
    public static Group insertGroup(int groupId, String name) {
        Group group = new Select().from(Group.class).where("group_id = ?", groupId).executeSingle();
        if (group == null) {
            group = new Group(groupId, name);
        } else {
            group.name = name;
        }
        return group;
    }
}
