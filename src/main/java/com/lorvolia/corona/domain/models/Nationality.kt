/*
 * Nationality record read by Gson from the keys country, countryName and _id, parcelable between
 * components; each field defaults to empty.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Nationality(

    @SerializedName("country")
    val country: String = "",

    @SerializedName("countryName")
    val countryName: String = "",

    @SerializedName("_id")
    val id: String = ""
) : Parcelable
