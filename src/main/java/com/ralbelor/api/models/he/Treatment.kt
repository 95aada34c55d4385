/*
 * Gson-mapped treatment whose status and product id can be changed after parsing. scannable is
 * derived from the product id and the API flag, and isNotSynced starts false.
 */
package com.ralbelor.api.models.he

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date
import java.util.Locale

data class Treatment(
    @SerializedName("id") val id: Int,
    @SerializedName("deliver_by") val deliverBy: Date?,
    @SerializedName("medication") val medication: String?,
    @SerializedName("status") var status: String?,
    @SerializedName("medication_internal_id") var productId: String?,
    @SerializedName("medication_scannable") val medicationScannable: String?,
    @SerializedName("unique_package_number") val uniquePackageNumber: String?,
    @SerializedName("updated_at") val updatedAt: Date?,

    ) : Serializable {
    val scannable: Boolean
        get() {
            val idNotEmpty = !productId.isNullOrEmpty()
            // scannable only when a product id exists and the API marks it as "yes" or "1"
            val apiScannable = medicationScannable?.lowercase(Locale.ROOT)

            // The comparison ignores case, so "YES" or "Yes" match, but "true" or a null flag give
            // false.
            return idNotEmpty && (apiScannable == "yes" || apiScannable == "1")
        }

    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    var isNotSynced: Boolean = false
}
