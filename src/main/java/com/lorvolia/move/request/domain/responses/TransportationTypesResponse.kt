/*
 * Holds the transportation types from the "records" key, with a total count.
 */
package com.lorvolia.move.request.domain.responses

import android.os.Parcelable

import com.lorvolia.move.request.domain.models.TransportationType
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcel read and write code, so an instance can travel inside an Intent
 * or Bundle.
 */
@Parcelize
data class TransportationTypesResponse( @SerializedName("records") val transportationTypes : List<TransportationType>, val total : Int) : Parcelable
