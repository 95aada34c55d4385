package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName
import com.ralbelor.api.models.he.Patient

/**
 * The server's reply envelope: {"success", "code", "error"/"message", "data", ...}. Every value has
 * a default, so Gson can make one with the no-argument constructor; isOffline is set only by the
 * app, for a reply made locally while offline.
 */
data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("code") val code: Int = 0,
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null,
    @SerializedName("patients") val patients: List<Patient>? = null,
    @SerializedName("organization") val organization: Organization? = null,
    @SerializedName("user") val user: User? = null,
    @SerializedName("updated_ids") val updatedIds: List<Int>? = null,
    @SerializedName("duplicate_package_numbers") val duplicatePackageNumbers: List<String>? = null,
    @Transient val isOffline: Boolean = false
) {
    /**
     * The request succeeded. Read as a property from Kotlin, called as isOk() from Java and Kotlin.
     */
    val isOk: Boolean
        @JvmName("isOkValue") get() = success

    fun isOk(): Boolean = success

    /**
     * The server refused the credentials (code 401).
     */
    fun isUnauthenticatedError(): Boolean = code == 401

    /**
     * error wins over message; with neither, an empty string.
     */
    val errorMessage: String
        get() = error ?: message ?: ""
}
