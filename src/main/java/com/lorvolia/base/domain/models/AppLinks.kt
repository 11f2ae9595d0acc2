/*
 * Holds localized link strings for an isolation guideline and for violation fines, read from JSON
 * through the Gson field names. The defaults apply when Kotlin code builds it without arguments.
 * Each getter picks the English field or the Arabic one from a locale code.
 */
package com.lorvolia.base.domain.models

import com.google.gson.annotations.SerializedName

data class AppLinks(

    @field:SerializedName("isolation_guide_en")
    private val isolationGuidelineEn: String = "http://bit.ly/ConfirmedCOVID19",

    @field:SerializedName("isolation_guide_ar")
    private val isolationGuidelineAr: String = "http://bit.ly/ConfirmedCOVID19ar",

    @field:SerializedName("violation_fines_en")
    private val violationFinesEn: String = "https://u.ae/en/information-and-services/justice-safety-and-the-law/handling-the-covid-19-outbreak/enforcement-of-law-to-contain-the-spread-of-covid-19",

    @field:SerializedName("violation_fines_ar")
    private val violationFinesAr: String = "https://u.ae/ar-ae/information-and-services/justice-safety-and-the-law/handling-the-covid-19-outbreak/enforcement-of-law-to-contain-the-spread-of-covid-19") {


    /**
     * The check is exact and case-sensitive: only "en" gives English, so "EN" or "en-US" falls
     * through to the Arabic link.
     */
    fun getIsolationGuideline(local: String): String =
        if (local == "en") isolationGuidelineEn else isolationGuidelineAr

    /**
     * The same rule as getIsolationGuideline applies: only exactly "en" selects English.
     */
    fun getViolationFines(local: String): String =
        if (local == "en") violationFinesEn else violationFinesAr
}
