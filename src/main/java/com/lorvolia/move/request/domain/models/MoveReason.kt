/*
 * Parcelable reason holding two ids, a title and a deprecated flag; Parcelize generates the parcel
 * code.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcelable

@kotlinx.android.parcel.Parcelize
data class MoveReason(
    val _id: String,
    val externalId: String,
    val title: String,
    val deprecated: Boolean
) : Parcelable {
    /**
     * String conversion yields only the title, leaving out the ids and the flag.
     */
    override fun toString(): String {
        return title
    }
}
