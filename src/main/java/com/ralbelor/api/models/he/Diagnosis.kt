/*
 * Wraps nullable diagnosis text; its string form is empty when the text is null.
 */
package com.ralbelor.api.models.he

import java.io.Serializable

data class Diagnosis(val diagnosis: String?) : Serializable {
    override fun toString(): String {
        return diagnosis ?: ""
    }
}
