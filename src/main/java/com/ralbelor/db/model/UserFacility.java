/*
 * Links users to facilities in a join table, with one row per user and facility pair. insert
 * checks for an existing pair before saving, so repeated calls leave a single link. getFacilities
 * resolves a numeric user id to its User and maps each link row to its Facility. Links can be
 * deleted all at once or for one user.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@Table(name = "UserFacility")
public class UserFacility extends Model {
    /**
     * Declared with ON DELETE CASCADE, so removing the user row can take its link rows with it.
     */
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "facility")
    public Facility facility;

    public UserFacility() {
    }

    public UserFacility(User user, Facility facility) {
        this.user = user;
        this.facility = facility;
    }

    /**
     * Never returns null: an unknown user yields an empty list, and a null query result is treated
     * the same way.
     */
    public static List<Facility> getFacilities(int userId) {
        List<UserFacility> userTeams = getUserFacilities(userId);
        List<Facility> teams = new LinkedList<>();
        if (userTeams != null) {
            for (UserFacility ut : userTeams) {
                teams.add(ut.facility);
            }
        }
        return teams;
    }

    private static List<UserFacility> getUserFacilities(int userId) {
        User user = User.getById(userId);
        // A missing user is logged and recorded to Crashlytics as a non-fatal, then treated as
        // having no facilities.
        if (user == null) {
            FirebaseCrashlytics.getInstance().log("cannot find user with id = " + userId);
            FirebaseCrashlytics.getInstance().recordException(new Exception("user is null"));
            return new ArrayList<>();
        } else {
            return new Select().from(UserFacility.class).where("user = ?", user.getId()).execute();
        }
    }

    public static void deleteAll() {
        new Delete().from(UserFacility.class).execute();
    }

    public static void deleteByUser(User user) {
        // user must be non-null, since its id is read directly.
        new Delete().from(UserFacility.class).where("user = ?", user.getId()).execute();
    }

    private static UserFacility get(User user, Facility f) {
        return new Select().from(UserFacility.class).where("user = ? AND facility = ?", user.getId(), f.getId()).executeSingle();
    }

    public static void insert(User user, Facility f) {
        UserFacility userFacility = get(user, f);
        if (userFacility == null) {
            userFacility = new UserFacility(user, f);
            userFacility.save();
        }
    }
}
