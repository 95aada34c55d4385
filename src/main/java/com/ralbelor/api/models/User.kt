package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

/**
 * A user as the server describes one (invite code check, user lists).
 */
data class User(
    @SerializedName("email") val email: String? = null,
    @SerializedName("first_name") val firstName: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    @SerializedName("username") val username: String? = null
)
