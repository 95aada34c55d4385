/*
 * Wraps Dispensation records under the JSON key "input" to form one request body.
 */
package com.ralbelor.api.models.he.request

import com.ralbelor.api.models.he.Dispensation
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DispenseTreatmentRequest(
    @SerializedName("input") val input: List<Dispensation>
) : Serializable
