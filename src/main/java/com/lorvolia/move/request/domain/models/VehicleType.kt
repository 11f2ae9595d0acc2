/*
 * A type id and name pair whose toString returns just the name.
 */
package com.lorvolia.move.request.domain.models

data class VehicleType(
    val typeId: String = "0",
    val typeName: String = ""
) {
    override fun toString(): String {
        return typeName
    }
}
