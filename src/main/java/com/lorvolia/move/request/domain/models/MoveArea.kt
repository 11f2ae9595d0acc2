/*
 * Parcelable area holding two ids and a title; Parcelize generates the parcel code.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcelable

@kotlinx.android.parcel.Parcelize
data class MoveArea(
    val _id: String,
    val externalId: String,
    val title: String
) : Parcelable {
    /**
     * String conversion yields only the title, leaving out both ids.
     */
    override fun toString(): String {
        return title
    }
}
