/*
 * Carries one case report with reporter and suspect details; lab-test and symptom answers are kept
 * as strings and coordinates as a plain list of doubles.
 */
package com.lorvolia.corona.domain.models

import java.util.ArrayList

class CaseReport(
    val reporterId: String = "",
    val reporterName: String = "",
    val reporterNumber: String = "",
    val reporterComment: String = "",
    val suspectName: String = "",
    val relationship: String = "",
    val isLabTested: String = "",
    val haveSymptoms: String = "",
    val coordinates: ArrayList<Double> = ArrayList()
)
