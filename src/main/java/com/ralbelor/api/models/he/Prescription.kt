/*
 * Gson-mapped prescription with a derived display id, an approval flag and a treatment list.
 * sortWeight is plain state that stays 0 until updateSortWeight runs.
 */
package com.ralbelor.api.models.he

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList
import java.util.Date

data class Prescription(
    @SerializedName("id") val id: Int,
    @SerializedName("prescription_number") val prescriptionNumber: String?,
    @SerializedName("created_at") val createdAt: Date,
    @SerializedName("requester") val requester: String?,
    @SerializedName("diagnosis") val diagnosis: List<Diagnosis>?,
    @SerializedName("treatments") val nullableTreatments: MutableList<Treatment>?,
    @SerializedName("is_approved") val isApproved: String?
) : Serializable {
    /**
     * A null or empty number falls back to the id, e.g. id 42 with number "" shows "42".
     */
    val displayId get() = prescriptionNumber?.takeIf { it.isNotEmpty() } ?: id.toString()
    val approved get() = isApproved == "Yes"

    val treatments: MutableList<Treatment>
        get() {
            // A null list gives a new empty list on each call, so additions to it are not kept.
            return nullableTreatments ?: ArrayList()
        }

    var sortWeight: Int = 0

    fun updateSortWeight() {
        val pendingTreatmentCount = nullableTreatments?.filter {
            it.status == TreatmentStatus.Pending
        }?.size ?: 0
        // 1 if any treatment is Pending, else 0.
        sortWeight = if (pendingTreatmentCount > 0) 1 else 0
    }
}
