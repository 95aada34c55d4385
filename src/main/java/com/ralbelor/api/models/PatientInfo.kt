/*
 * Patient contact and name fields; Gson maps the snake_case name keys.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class PatientInfo(
    var email: String?,
    var phone: String?,
    @SerializedName("given_name")
    var givenName: String?,
    @SerializedName("middle_name")
    var middleName: String?,
    var surname: String?
) {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it.
     */
    var medicareId: String? = null
    var patientId: String? = null
}
