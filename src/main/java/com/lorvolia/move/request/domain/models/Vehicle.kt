/*
 * Immutable vehicle record where most text fields pair a display value with its id, and every
 * field defaults to an empty string.
 */
package com.lorvolia.move.request.domain.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so a Vehicle can travel in an Intent or Bundle.
 */
@Parcelize
data class Vehicle(
    val _id: String = "",
    val colors: String = "",
    val colorsId: String = "",
    val createdAt: String = "",
    val emirate: String = "",
    val emirateId: String = "",
    val make: String = "",
    val makeId: String = "",
    val model: String = "",
    val modelId: String = "",
    val plateCode: String = "",
    val plateNumber: String = "",
    val type: String = "",
    val typeId: String = "",
    val updatedAt: String = ""
) : Parcelable
