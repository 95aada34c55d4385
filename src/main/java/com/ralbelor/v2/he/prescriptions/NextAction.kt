/*
 * Integer codes for what comes next: another prescription, a new patient, or end.
 */
package com.ralbelor.v2.he.prescriptions

object NextAction {
    const val NextPrescription = 1
    const val NewPatient = 2
    const val End = 3
}
