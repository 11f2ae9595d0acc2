/*
 * Pairs a list of coordinate numbers with a string type label.
 */
package com.lorvolia.move.request.domain.models

data class OriginCoordinates(
    val coordinates: List<Double>,
    val type: String
)
