/*
 * Holds a user record read by Gson, with JSON keys _id, login and phoneVerified mapped to id, name
 * and isPhoneVerified; role defaults to user.
 */
package com.lorvolia.permit.shopping.domain.models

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
    var isPatient: Boolean = false
)
