package com.lorvolia.permit.shopping.domain.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One shopping permit at a mall: requestStatus is "accepted", "pending" or "rejected",
 * shoppingDate an ISO UTC date and qrCode a Base64 PNG, with or without a data-URI prefix.
 */
@Parcelize
data class Permit(
    @SerializedName("_id")
    val id: String,
    val requestStatus: String,
    val shoppingDate: String,
    val qrCode: String,
    val timeslot: TimeSlot
) : Parcelable
