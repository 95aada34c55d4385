/*
 * Stores each local dispensation of a treatment as an ActiveAndroid row, mapped to JSON through
 * the Gson names on its fields. The companion queries read rows by prescription, by package number
 * or by unsynced state, mark rows synced and delete them. Each query uses the same column names
 * that the annotations declare. The is_synced column holds 0 until updateSynced sets it to 1, and
 * getPendingDispensations filters on that value.
 */
package com.ralbelor.api.models.he

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.activeandroid.query.Delete
import com.activeandroid.query.Select
import com.activeandroid.query.Update
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

@Table(name = "Dispensation")
data class Dispensation(
        @Column(name = "treatment_id")
        @SerializedName("treatment_id")
        var treatmentId: Int = 0,
        @Column(name = "prescription_id")
        @SerializedName("prescription_id")
        var prescriptionId: Int = 0,
        @Column(name = "client_updated_at")
        @SerializedName("client_updated_at")
        var clientUpdatedAt: Date? = null,
        @Column(name = "unique_package_number")
        @SerializedName("unique_package_number")
        var uniquePackageNumber: String? = null,
        @Column(name = "treatment_updated_at")
        @SerializedName("treatment_updated_at")
        var treatmentUpdatedAt: Date? = null,
        @Column(name = "facility_id")
        @SerializedName("facility_id")
        var facilityId: Int? = null,
        @Column(name = "is_synced")
        var isSynced: Int = 0
) : Model(), Serializable {
    companion object {

        /**
         * Returns every row for one prescription, or an empty list when none match.
         * Patient.updateTreatmentStatus uses this to match rows against treatments.
         */
        fun getByPrescriptionId(prescriptionId: Int): List<Dispensation> {
            return Select().from(Dispensation::class.java)
                    .where("prescription_id = ?", prescriptionId)
                    .execute()
        }

        fun getPendingDispensations(): List<Dispensation> {
            return Select().from(Dispensation::class.java)
                    .where("is_synced = ?", 0)
                    .execute()
        }

        /**
         * Flags every row of the treatment, so all dispensations of one treatment leave the
         * pending list together.
         */
        fun updateSynced(treatmentId: Int) {
            Update(Dispensation::class.java).set("is_synced = ?", 1)
                    .where("treatment_id = ?", treatmentId)
                    .execute()
        }

        /**
         * Returns the first row with this package number, or null when there is none.
         */
        fun getByPackageNumber(packageNumber: String): Dispensation? {
            return Select().from(Dispensation::class.java)
                    .where("unique_package_number = ?",packageNumber)
                    .executeSingle()
        }

        /**
         * Removes all rows of the treatment, not just one.
         */
        fun deleteByTreatmentId(treatmentId: Int) {
            Delete().from(Dispensation::class.java)
                    .where("treatment_id = ?", treatmentId)
                    .execute<Dispensation>()
        }
    }

}
