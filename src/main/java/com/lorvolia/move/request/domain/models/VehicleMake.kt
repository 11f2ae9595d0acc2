/*
 * A make id and name pair whose toString returns just the name.
 */
package com.lorvolia.move.request.domain.models

data class VehicleMake(
    val makeId: String = "0",
    val makeName: String = ""
) {
    override fun toString(): String {
        return makeName
    }
}
