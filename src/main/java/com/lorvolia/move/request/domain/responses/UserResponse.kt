/*
 * Holds the access token from the "token" key and the user from the "userInfo" key.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.move.request.domain.models.User
import com.google.gson.annotations.SerializedName

/**
 * Both properties are var, so code can replace them after parsing.
 */
class UserResponse constructor(@SerializedName("token") var accessToken: String, @SerializedName("userInfo") var user: User)
