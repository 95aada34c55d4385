package com.ralbelor.api.models

import com.google.gson.annotations.SerializedName

/**
 * A page of a list the server sends in parts: the page number and size asked for, and the total.
 */
abstract class ListDto {
    @SerializedName("page")
    var page: Int = 0

    @SerializedName("limit")
    var limit: Int = 0

    @SerializedName("total")
    var total: Int = 0

    /** No item on this page: the list is complete. */
    abstract fun isEmpty(): Boolean

    /** Items on this page. */
    abstract fun count(): Int
}
