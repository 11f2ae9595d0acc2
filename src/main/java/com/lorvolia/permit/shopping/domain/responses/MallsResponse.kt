/*
 * Gson maps the reply's "records" array into the malls list and reads total under its own name.
 */
package com.lorvolia.permit.shopping.domain.responses

import com.lorvolia.permit.shopping.domain.models.Mall
import com.google.gson.annotations.SerializedName

data class MallsResponse(
    @SerializedName("records") val malls: List<Mall>,
    val total: Int)
