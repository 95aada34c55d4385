package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's account (account_details, account_update).
 */
data class AccountDetail(
    @SerializedName("title") val title: String? = null,
    @SerializedName("given_name") val givenName: String? = null,
    @SerializedName("surname") val surname: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("username") val username: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("display_name") val displayName: String? = null
)
