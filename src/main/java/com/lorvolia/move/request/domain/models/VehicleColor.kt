/*
 * A color option whose toString returns the English name, and whose only mutable state is
 * isSelected.
 */
package com.lorvolia.move.request.domain.models

class VehicleColor(
    val colorId: String = "0",
    val colorName:ColorNames =  ColorNames(),
    val colorCode: List<String> = emptyList(),
    var isSelected : Boolean = false
) {
    override fun toString(): String {
        return colorName.en
    }
}
