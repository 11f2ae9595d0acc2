/*
 * Pairs a list of coordinate doubles with a type string, compared by value.
 */
package com.lorvolia.move.request.domain.models

data class DestinationCoordinates(
    val coordinates: List<Double>,
    val type: String
)
