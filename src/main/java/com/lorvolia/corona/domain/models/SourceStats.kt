/*
 * Parcelable count for one Source, with id from _id; all three fields are required, with no
 * defaults.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SourceStats(
    @SerializedName("_id")
    val id: String,

    val count: Int,

    val source: Source
) : Parcelable
