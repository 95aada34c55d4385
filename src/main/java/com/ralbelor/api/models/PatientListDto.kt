/*
 * A ListDto whose emptiness and count both come from its patients list.
 */
package com.ralbelor.api.models

class PatientListDto : ListDto() {
    var patients: List<PatientDto> = listOf()

    override fun isEmpty(): Boolean = patients.isEmpty()

    override fun count(): Int = patients.size
}
