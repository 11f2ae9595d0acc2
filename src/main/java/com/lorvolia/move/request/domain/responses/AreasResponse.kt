/*
 * Holds the move areas read from the "records" JSON key, with a total count.
 */
package com.lorvolia.move.request.domain.responses

import android.os.Parcelable

import com.lorvolia.move.request.domain.models.MoveArea
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so an instance can be put into a Bundle or Intent.
 */
@Parcelize
data class AreasResponse(@SerializedName("records")val areas : List<MoveArea> , val total : Int ):Parcelable
