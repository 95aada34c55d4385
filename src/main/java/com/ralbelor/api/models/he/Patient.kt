/*
 * Keeps patients in an ActiveAndroid table and stores their prescriptions, which have no column of
 * their own, as a JSON string. serializePrescriptions must run before a save so the JSON column
 * matches the list. deserializePrescriptions must run after a load to rebuild the list from that
 * JSON. Reads that need current status then call updateTreatmentStatus, which checks each
 * treatment against the local Dispensation rows. getById, insertOrUpdate and search combine these
 * steps into lookup, upsert and keyword search.
 */
package com.ralbelor.api.models.he

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.activeandroid.query.Select
import com.ralbelor.api.serializer.IsoDateDeserializer
import com.ralbelor.api.serializer.IsoDateSerializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.io.Serializable
import java.util.Date

/**
 * The model key lives in _id, which leaves the column named id free for the string patient id that
 * getById matches on.
 */
@Table(id = "_id", name = "HePatient")
data class Patient(
        @Column(name = "id")
        @SerializedName("patient_id")
        var id: String = "",
        @Column(name = "given_name")
        @SerializedName("given_name")
        var givenName: String? = null,
        @Column(name = "surname")
        @SerializedName("surname")
        var surName: String? = null,
        @SerializedName("prescriptions")
        var nullablePrescriptions: List<Prescription>? = null,
        @Column(name = "prescriptions")
        var prescriptionsJson: String? = null,
        @Column(name = "gender")
        @SerializedName("gender")
        var gender: String? = null,
        @Column(name = "dob")
        @SerializedName("dob")
        var dob: String? = null,
        @Column(name = "facility_id")
        @SerializedName("facility_id")
        var facilityId: Int? = null
) : Model(), Serializable {
    /**
     * Blank parts drop out: given name Ana with no surname gives "Ana", and two nulls give an
     * empty string.
     */
    val name: String
        get() = "${givenName ?: ""} ${surName ?: ""}".trim()

    val prescriptions: List<Prescription>
        get() = nullablePrescriptions ?: emptyList()

    override fun toString(): String {
        // The id always comes first. Name, gender and dob are added only when non-empty, so "P1",
        // "Ana" and "F" give "P1 | Ana | F".
        val details = mutableListOf(id)
        name.takeIf { it.isNotEmpty() }?.let { details.add(it) }
        gender?.takeIf { it.isNotEmpty() }?.let { details.add(it) }
        dob?.takeIf { it.isNotEmpty() }?.let { details.add(it) }
        return details.joinToString(" | ")
    }

    companion object {

        fun getById(patientId:String, updateStatus:Boolean=false):Patient? {
            val retval = Select().from(Patient::class.java)
                    .where("id = ?", patientId)
                    .executeSingle<Patient>()
            // A loaded row holds only the JSON, so the list is rebuilt before statuses are
            // applied.
            if (updateStatus && retval != null) {
                retval.deserializePrescriptions()
                retval.updateTreatmentStatus()
            }
            return retval
        }

        fun insertOrUpdate(patient:Patient){
            // Serializing first makes the JSON that updateFrom copies match the incoming list.
            patient.serializePrescriptions()
            val db = Patient.getById(patient.id)
            if (db != null) {
                db.updateFrom(patient)
                // The incoming patient is saved as a separate row only when saving the existing
                // row returns null.
                if (db.save() != null) {
                    return
                }
            }
            patient.save()
        }

        fun search(keyword: String, facilityId: Int): List<Patient> {

            // The % on both sides makes a substring match, so "an" finds both Ana and Juan in
            // given name or surname. Results are limited to 100 rows of the facility.
            val name = "%$keyword%"
            val selection = "facility_id = ? AND (given_name LIKE ? OR surname LIKE ?)"
            val patients = Select().from(Patient::class.java)
                    .where(selection, facilityId, name, name)
                    .limit(100)
                    .execute<Patient>()
            patients.forEach { p->
                p.deserializePrescriptions()
                p.updateTreatmentStatus()
            }
            return patients
        }
    }

    /**
     * Copies names, facility and prescriptions; id, gender and dob keep their stored values.
     */
    fun updateFrom(other: Patient) {
        this.givenName = other.givenName
        this.surName = other.surName
        this.facilityId = other.facilityId
        this.nullablePrescriptions = other.nullablePrescriptions
        this.prescriptionsJson = other.prescriptionsJson
    }

    fun serializePrescriptions() {
        val gson = createGson()
        nullablePrescriptions?.let { prescriptions ->
            prescriptionsJson = gson.toJson(prescriptions)
        }
    }

    /**
     * Null or empty JSON leaves the current list unchanged. The TypeToken keeps the element type
     * that a plain List class would lose.
     */
    fun deserializePrescriptions() {
        val gson = createGson()
        prescriptionsJson?.let { json ->
            if (json.isNotEmpty()) {
                val type = object : TypeToken<List<Prescription>>() {}.type
                nullablePrescriptions = gson.fromJson(json, type)
            }
        }
    }

    fun createGson(): Gson {
        return GsonBuilder()
                .registerTypeAdapter(Date::class.java, IsoDateDeserializer())
                .registerTypeAdapter(Date::class.java, IsoDateSerializer())
                .create()
    }

    // Marks treatments as delivered from local dispensations; stale dispensations are deleted.
    fun updateTreatmentStatus(updateStatus: Boolean = true) {
        // Only the in-memory treatments change; nothing here saves the patient or re-serializes
        // the list.
        nullablePrescriptions?.let { prescriptions ->
            prescriptions.forEach { prescription ->
                Dispensation.getByPrescriptionId(prescription.id).forEach { dispensation ->
                    for (treatment in prescription.treatments) {
                        // Treatments that are already delivered are skipped, so a dispensation
                        // whose only match is delivered stays untouched.
                        if (treatment.status != TreatmentStatus.Delivered && treatment.id == dispensation.treatmentId) {
                            // A dispensation is valid when it recorded the treatment's update time
                            // and the treatment has not changed since. If it was recorded at T and
                            // updatedAt is T, earlier or null, the treatment is marked delivered.
                            // If updatedAt is after T, the dispensation is deleted.
                            if (dispensation.treatmentUpdatedAt != null && treatment.updatedAt?.after(dispensation.treatmentUpdatedAt) != true) {
                                // With updateStatus false, valid dispensations change nothing, but
                                // stale ones are still deleted.
                                if (updateStatus) {
                                    treatment.status = TreatmentStatus.Delivered
                                    if(dispensation.isSynced!=1){
                                        treatment.isNotSynced=true
                                    }
                                }
                            } else {
                                dispensation.delete()
                            }
                            // Stops at the first matching treatment for this dispensation.
                            break
                        }
                    }
                }
            }
        }
    }
}
