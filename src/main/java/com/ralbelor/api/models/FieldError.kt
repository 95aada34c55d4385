/*
 * Carries one error message from JSON together with the field it names.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class FieldError (

    @SerializedName("error_message") val errorMessage: String?,
    @SerializedName("field") val field: String?

)
