package com.ralbelor.net.model;

import com.google.gson.annotations.SerializedName;

/**
 * A patient as the server's patient searches list it (api/search_patient, submitted_patients).
 */
public class Patient {
    /** The patient's identifier (the id typed in forms). */
    @SerializedName("id")
    private String id;

    /** The server's row id of the patient. */
    @SerializedName("internal_id")
    private int internalId;

    @SerializedName("name")
    private String name;

    @SerializedName("phone")
    private String phone;

    public String getId() {
        return id;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return name != null && !name.trim().isEmpty() ? name.trim() + " (" + id + ")" : String.valueOf(id);
    }
}
