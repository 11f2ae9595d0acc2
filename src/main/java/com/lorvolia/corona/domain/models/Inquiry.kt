/*
 * Carries the fields of one user inquiry, with empty-string defaults for most and null for
 * follow-up status and infection flag.
 */
package com.lorvolia.corona.domain.models

class Inquiry (
    val userId: String="",
    val lang: String="",
    val countryId: String="",
    val phone: String="",
    val userName: String="",
    val haveTested: String="",
    val haveSymptoms: String="",
    val userComments: String="",
    val coordinates: ArrayList<Double> = ArrayList(),
    val followUpStatus: String? = null,
    val isInfected: String? = null
)
