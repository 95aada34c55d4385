package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A facility (clinic) a user works at; users are linked to it through UserFacility.
 */
@Table(name = "Facility")
public class Facility extends Model {
    @Column(name = "facility_id", index = true)
    public int facilityId;

    @Column(name = "name")
    public String name;

    public Facility() {
    }

    public Facility(int facilityId, String name) {
        this.facilityId = facilityId;
        this.name = name;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored facility with this id, renamed, or a new one; the caller saves it.
     */
    public static Facility insertFacility(int facilityId, String name) {
        Facility facility = new Select().from(Facility.class).where("facility_id = ?", facilityId).executeSingle();
        if (facility == null) {
            facility = new Facility(facilityId, name);
        } else {
            facility.name = name;
        }
        return facility;
    }

    @Override
    public String toString() {
        return name;
    }
}
