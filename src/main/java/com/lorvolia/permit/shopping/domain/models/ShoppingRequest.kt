package com.lorvolia.permit.shopping.domain.models

import com.google.gson.annotations.SerializedName

/**
 * A shopping request as the server stores it from a PermitRequest.
 */
data class ShoppingRequest(
    @SerializedName("_id")
    val id: String,
    val userId: String,
    val mallPlacesId: String,
    val mallPlacesTimeslotId: String,
    val shoppingDate: String,
    val requestStatus: String
)
