/*
 * One location report for a user. userId copies patientId and userBinding copies inBound when the
 * object is built, so later changes to inBound leave userBinding as it was.
 */
package com.lorvolia.corona.domain.models

import java.util.Date

class UserTracking(
    val patientId: String = "",
    val userId: String = patientId,
    val source: String = "phone",
    val sourceDate: String = Date().toString(),
    var onMove: Boolean = false,
    var inBound: Boolean = true,
    val coordinates: ArrayList<Double> = arrayListOf(),
    val foreground: Boolean = true,
    val userBinding: Boolean = inBound
)
