/*
 * Carries an API reply that Gson fills: an access token, two user records, a status flag with its
 * message, a block time and optional data.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.User
import com.google.gson.annotations.SerializedName

class UserResponse(
    @SerializedName("token") var accessToken: String,
    @SerializedName("userInfo") var user: User,
    @SerializedName("user") var userInfo: User,
    var status: Boolean,
    var msg: String,
    @SerializedName("blockTime") val backoffRetryTime: Long = 0L,
    val data: ResponseData?,
    val duplicateRecord: Boolean = false
)
