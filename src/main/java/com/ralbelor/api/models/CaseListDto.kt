/*
 * Holds a list of cases and reports its emptiness and size from that list.
 */
package com.ralbelor.api.models

class CaseListDto : ListDto() {

    var cases: List<CaseDto> = emptyList()

    override fun isEmpty(): Boolean {
        return cases.isEmpty()
    }

    override fun count(): Int {
        return cases.count()
    }

}
