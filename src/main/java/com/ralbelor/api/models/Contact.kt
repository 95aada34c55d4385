/*
 * Carries contact details from JSON and derives uppercase initials from the name.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName
import java.util.Locale

data class Contact (

    @SerializedName("name") val name: String?,
    @SerializedName("phone_number") val phoneNumber: String?,
    @SerializedName("link") val link: String?,
    @SerializedName("logo") val logo: String?

) {
    fun shortName(): String? {
        return name?.let {
            var result = ""
            // Splitting on single spaces gives empty pieces for repeated spaces, and the trim
            // check skips them, so "ann  lee" gives "AL".
            for (each in it.split(" ")) {
                if (each.trim().isNotEmpty())
                    result += each.substring(0, 1).uppercase(Locale.ROOT)
            }
            result
        }
    }
}
