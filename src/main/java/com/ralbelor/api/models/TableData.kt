/*
 * Holds a header row and string rows for a table; either may be null.
 */
package com.ralbelor.api.models

data class TableData(
    val header: List<String>?,
    val rows: List<List<String>>?
)
