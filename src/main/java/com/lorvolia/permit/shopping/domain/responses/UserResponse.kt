/*
 * Gson binds the reply's "token" key to accessToken and its "userInfo" object to user; both fields
 * stay mutable.
 */
package com.lorvolia.permit.shopping.domain.responses

import com.lorvolia.permit.shopping.domain.models.User
import com.google.gson.annotations.SerializedName

class UserResponse(
    @SerializedName("token") var accessToken: String,
    @SerializedName("userInfo") var user: User)
