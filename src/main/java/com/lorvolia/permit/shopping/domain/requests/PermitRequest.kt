/*
 * Carries the ids, status and shopping date for one permit request as plain strings.
 */
package com.lorvolia.permit.shopping.domain.requests

data class PermitRequest(
    val mallPlacesId: String,
    val requestStatus: String,
    val shoppingDate: String,
    val mallPlacesTimeslotId: String,
    val userId: String
)
