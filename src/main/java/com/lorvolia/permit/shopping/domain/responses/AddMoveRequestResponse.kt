/*
 * Bundles a single shopping request with an integer total count.
 */
package com.lorvolia.permit.shopping.domain.responses

import com.lorvolia.permit.shopping.domain.models.ShoppingRequest

data class AddMoveRequestResponse (
    val shoppingRequests: ShoppingRequest,
    val total: Int
)
