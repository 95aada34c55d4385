/*
 * Stores how far a user's sync of one data type has progressed through its pages as an
 * ActiveAndroid table row, and looks that row up by username and type.
 */
package com.ralbelor.db.model

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.activeandroid.query.Select

import java.io.Serializable
import java.util.Date

@Table(name = "NewSync")
data class Sync(
    @Column(name = "username") var username: String,
    @Column(name = "type") var type: String,
    @Column(name = "last_updated_at") var lastUpdatedAt: Date?,
    @Column(name = "page") var page: Int,
    @Column(name = "total") var total: Int,
    @Column(name = "page_size") var pageSize: Int?,
    @Column(name = "completed") var completed: Int,
    @Column(name = "updated_at") var updatedAt: Date?,
) : Model(), Serializable {

    /**
     * The no-argument constructor, with empty, zero and null defaults, is what ActiveAndroid uses
     * to create instances when loading rows.
     */
    constructor() : this("", "", null, 0, 0, null, 0, null)

    constructor(username: String, type: String) : this(username, type, null, 0, 0, null, 0, null)

    companion object {
        const val SYNC_TYPE_PATIENT: String = "patient"
        const val SYNC_TYPE_CASE: String = "case"

        // Returns the stored sync state, or a fresh one when none exists yet
        fun getByUserIdAndType(username: String, type: String): Sync {
            // When no row matches, the returned Sync is not saved and starts at page 0, total 0,
            // completed 0, with null dates.
            return Select().from(Sync::class.java)
                .where("username = ? AND type = ?", username, type)
                .executeSingle() ?: Sync(username, type)
        }

    }
}
