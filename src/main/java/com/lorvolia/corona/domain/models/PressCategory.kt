/*
 * Parcelable press category with a nullable title and a thumbnail URL read from JSON key banner.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PressCategory(
    var title: String? = null,
    @SerializedName("banner")
    var thumbnailUrl: String? = null
) : Parcelable
