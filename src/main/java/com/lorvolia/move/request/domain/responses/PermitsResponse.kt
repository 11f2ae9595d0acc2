/*
 * Has no SerializedName, so Gson reads the "moveRequests" and "total" keys exactly as named.
 */
package com.lorvolia.move.request.domain.responses

import com.lorvolia.move.request.domain.models.MoveRequest

data class PermitsResponse(val moveRequests: List<MoveRequest>, val total : Int)
