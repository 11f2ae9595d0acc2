/*
 * A model id and name pair whose toString returns just the name.
 */
package com.lorvolia.move.request.domain.models

data class VehicleModel(
    val modelId: String = "0",
    val modelName: String = ""
) {
    override fun toString(): String {
        return modelName
    }
}
