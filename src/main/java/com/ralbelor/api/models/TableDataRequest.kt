/*
 * Asks for table data for a patient and procedure, with included and hidden columns each sent as
 * one string.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class TableDataRequest(
    @SerializedName("access_token")
    var accessToken: String?,
    var patient: String?,
    var procedure: String?,
    @SerializedName("included_columns")
    var includedColumns: String?,
    @SerializedName("hidden_columns")
    var hiddenColumns: String?
)
