/*
 * Models a user for Gson mapping. The SerializedName annotations bind the JSON keys _id, login,
 * phoneVerified and vehicleInfo to differently named properties. The role, userDetail, isPatient
 * and vehicles parameters have constructor defaults.
 */
package com.lorvolia.move.request.domain.models

import com.lorvolia.base.domain.models.UserDetail
import com.google.gson.annotations.SerializedName

class User(
        @SerializedName("_id")
        var id: String,
        @SerializedName("login")
        var name: String,
        var email: String,
        var role: String = "user",
        var phone: String,
        @SerializedName("phoneVerified")
        var isPhoneVerified: Boolean,
        val userDetail: UserDetail? = null,
        var isPatient: Boolean = false,
        @SerializedName("vehicleInfo")
        val vehicles: List<Vehicle> = ArrayList()
)
