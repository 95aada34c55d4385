/*
 * Carries organization details from JSON, where every field and each list entry may be null.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class Organization (

    @SerializedName("identifier") val identifier: String?,
    @SerializedName("logo") val logo: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("registration_messages") val registrationMessages: List<String?>?

)
