package com.lorvolia.permit.shopping.domain.models

/**
 * A shopping request as the server answers a permit request or an edit; the app reads none of its
 * fields (the permits lists are fetched again).
 */
class ShoppingRequest
