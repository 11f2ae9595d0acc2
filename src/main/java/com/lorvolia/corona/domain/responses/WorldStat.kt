/*
 * A parcelable world record where counts arrive as Int and totals as String.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WorldStat(
    @SerializedName("_id") val id: Id,
    val confirmedCases: Int,
    val totalConfirmedCases: String,
    val deaths: Int,
    val totalDeaths: String
): Parcelable
