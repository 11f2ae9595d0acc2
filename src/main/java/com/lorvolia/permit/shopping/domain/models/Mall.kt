package com.lorvolia.permit.shopping.domain.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A mall that takes shopping permits, with the time slots a permit can be requested for;
 * isSelected is set on the client only, for the tick in the malls list.
 */
@Parcelize
data class Mall(
    @SerializedName("_id")
    val id: String,
    val title: String?,
    val address: String?,
    val addressDetail: String?,
    val timeslots: List<TimeSlot>?,
    var isSelected: Boolean = false
) : Parcelable
