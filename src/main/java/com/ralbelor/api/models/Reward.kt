/*
 * A reward whose status string drives case-insensitive flags for showing, active, pending and
 * earned states.
 */
package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

data class Reward(
    val id: Int,
    val status: String?,
    val icon: String?,
    val name: String?,
    var value: Float,
    @SerializedName("status_text")
    val statusText: String?,
    val date: String?
) {
    val isShow: Boolean
        get() { return !status.equals("Inactive", true)}

    val isActive: Boolean
        get() { return status.equals("Active", true)}

    val isPending: Boolean
        get() { return status.equals("Pending", true)}

    /**
     * Loaded also counts as earned; a null status makes every flag false except isShow.
     */
    val isEarned: Boolean
        get() { return status.equals("Earned", true) || status.equals("Loaded", true)}

    val rewardStatus: String?
        get() {
            // Uses "Earned" only when statusText is null or empty and status is Earned or Loaded.
            return if (statusText.isNullOrEmpty() && isEarned) "Earned" else statusText
        }
}
