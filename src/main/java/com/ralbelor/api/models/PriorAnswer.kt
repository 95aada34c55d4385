/*
 * Pairs a question id with a raw JSON value, so any JSON answer shape fits.
 */
package com.ralbelor.api.models

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class  PriorAnswer(
    @SerializedName("question_id")
    val questionId: Int,
    val value: JsonElement
)
