/*
 * Wraps any payload with a status flag and a message read from "msg".
 */
package com.lorvolia.base.domain.responses

import com.google.gson.annotations.SerializedName

class BasicResponse<T>(var status: Boolean = false, @SerializedName("msg") var message: String = "", var data: T)
