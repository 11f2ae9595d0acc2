/*
 * A parcelable wrapper for the JSON worldStats array, so the whole list can travel in an Intent or
 * Bundle.
 */
package com.lorvolia.corona.domain.responses

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class WorldStatsResponse(
    @SerializedName("worldStats")
    val worldStats: List<WorldStat>
): Parcelable
