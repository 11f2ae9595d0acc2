/*
 * Gson maps the reply's "records" array into shoppingRequests, next to an integer total read under
 * its own name.
 */
package com.lorvolia.permit.shopping.domain.responses

import com.lorvolia.permit.shopping.domain.models.ShoppingRequest
import com.google.gson.annotations.SerializedName

data class ShoppingPermitsMallsResponse(
    @SerializedName("records") val shoppingRequests: List<ShoppingRequest>,
    val total: Int
)
