/*
 * String constants compared against Treatment.status values from the API.
 */
package com.ralbelor.api.models.he

object TreatmentStatus {
    const val Pending = "Pending"
    const val Missed = "Missed"
    const val Cancelled ="Cancelled"
    const val Delivered = "Delivered"
    const val Skipped = "Skipped"
}
