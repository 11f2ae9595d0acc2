/*
 * Carries a success flag, an access token from "token", optional user info from "userInfo" and an
 * optional message from "msg".
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.User
import com.google.gson.annotations.SerializedName

class StatusResponse (var status: Boolean, @SerializedName("token") var accessToken: String,
                      @SerializedName("userInfo") var user: User? = null,
                      @SerializedName("msg") val message: String?)
