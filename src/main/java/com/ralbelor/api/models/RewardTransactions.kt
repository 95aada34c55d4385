/*
 * A rewards response with balance and reward lists; errorMessage returns error, then message, else
 * an empty string.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class RewardTransactions(
    @SerializedName("earned_balance")
    val earnedBalance: Float,
    val success: Boolean,
    val transactions: List<Reward>?,
    @SerializedName("earned_list")
    val earnedList: List<Reward>?,
    val error: String?,
    val message: String?
) {
    val errorMessage: String
        get() {
            if (error != null) {
                return error
            } else if (message != null) {
                return message
            }
            return ""
        }
    /**
     * Body properties start at zero and are left out of data-class equals and copy.
     */
    var pendingValue: Float = 0.toFloat()
    var opportunitiesValue: Float = 0.toFloat()
}
