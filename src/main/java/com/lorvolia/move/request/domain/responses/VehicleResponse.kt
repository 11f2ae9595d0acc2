/*
 * Holds one user's account record as Gson parses it: contact details, role, timestamps, nested
 * user detail and vehicle list.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.base.domain.models.UserDetail
import com.lorvolia.move.request.domain.models.Vehicle
import com.google.gson.annotations.SerializedName

/**
 * Gson reads name from the JSON key "login" and vehicles from "vehicleInfo"; every other field's
 * key is its property name.
 */
data class VehicleResponse(
    val _id: String,
    val createdAt: String,
    val email: String,
    @SerializedName("login")
    val name: String,
    val phone: String,
    val phoneVerified: Boolean,
    val role: String,
    val updatedAt: String,
    val userDetail: UserDetail,
    @SerializedName("vehicleInfo")
    val vehicles: List<Vehicle>
)
