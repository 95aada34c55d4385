package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * Link between a User row and a Group row (both stored as row ids).
 */
@Table(name = "UserGroup")
public class UserGroup extends Model {
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "grp", onDelete = Column.ForeignKeyAction.CASCADE)
    public Group group;

    public UserGroup() {
    }

    public UserGroup(User user, Group group) {
        this.user = user;
        this.group = group;
    }

    public static void deleteByUser(User user) {
        new Delete().from(UserGroup.class).where("user = ?", user.getId()).execute();
    }

    /**
     * The groups of the user with this server id; empty when the user is unknown.
     */
    public static List<Group> getGroups(int userId) {
        List<Group> groups = new ArrayList<>();
        User user = User.getById(userId);
        if (user == null) {
            return groups;
        }
        List<UserGroup> links = new Select().from(UserGroup.class).where("user = ?", user.getId()).execute();
        for (UserGroup link : links) {
            if (link.group != null) {
                groups.add(link.group);
            }
        }
        return groups;
    }
}
