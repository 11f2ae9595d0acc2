/*
 * Holds the plate sources from the "records" key, with a total count.
 */
package com.lorvolia.move.request.domain.responses

import android.os.Parcelable

import com.lorvolia.move.request.domain.models.PlateSource
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates writeToParcel and CREATOR, so an instance can be passed between components
 * in a Bundle.
 */
@Parcelize
data class PlateSourceResponse(@SerializedName("records") val plateSources : List<PlateSource>, val total : Int) :Parcelable
