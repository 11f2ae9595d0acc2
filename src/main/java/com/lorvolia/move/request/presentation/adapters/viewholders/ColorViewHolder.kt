/*
 * Renders one vehicle color row in a RecyclerView list: bind toggles a selection background,
 * paints an oval swatch from the item's color strings, and sets the color name that matches the
 * language code. Views are found on first use and then cached, so a recycled holder skips repeated
 * lookups.
 */
package com.lorvolia.move.request.presentation.adapters.viewholders

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.permit.domain.enums.ColorCodesEnum
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.VehicleColor

class ColorViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    private val bgColor by lazy { itemView.findViewById<View>(R.id.bgColor) }
    private val viewColor by lazy { itemView.findViewById<View>(R.id.viewColor) }
    private val tvColor by lazy { itemView.findViewById<CustomTextView>(R.id.tvColor) }

    fun bind(vehicleColor: VehicleColor, languageCode: String) {
        // INVISIBLE rather than GONE keeps the background's space in the layout, so selected and
        // unselected rows have the same size.
        bgColor.visibility = if (vehicleColor.isSelected) View.VISIBLE else View.INVISIBLE

        val colors = mutableListOf<Int>()
        for (color in vehicleColor.colorCode) {
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException for one it can't parse, which aborts the whole bind.
            colors.add(Color.parseColor(color))
        }
        // A single code is doubled so the gradient gets two equal stops and draws as one solid
        // color. With two codes, the first blends into the second from top to bottom.
        if (colors.size == 1) colors.add(colors[0])
        val gd =
            GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors.toIntArray())
        gd.shape = GradientDrawable.OVAL
        viewColor.background = gd
        // Each branch compares the language code with one enum constant's code and shows that
        // translation. The first match wins, and a code that matches none leaves the text
        // unchanged.
        when {
            languageCode == ColorCodesEnum.ENGLISH.colorCode() -> {
                tvColor.text = vehicleColor.colorName.en
            }
            languageCode == ColorCodesEnum.ARABIC.colorCode() -> {
                tvColor.text = vehicleColor.colorName.ar
            }
            languageCode == ColorCodesEnum.BANGLA.colorCode() -> {
                tvColor.text = vehicleColor.colorName.bn
            }
            languageCode == ColorCodesEnum.FRENCH.colorCode() -> {
                tvColor.text = vehicleColor.colorName.fr
            }
            languageCode == ColorCodesEnum.HINDI.colorCode() -> {
                tvColor.text = vehicleColor.colorName.hi
            }
            languageCode == ColorCodesEnum.MALAYALAM.colorCode() -> {
                tvColor.text = vehicleColor.colorName.ml
            }
            languageCode == ColorCodesEnum.TAMIL.colorCode() -> {
                tvColor.text = vehicleColor.colorName.ta
            }
            languageCode == ColorCodesEnum.URDU.colorCode() -> {
                tvColor.text = vehicleColor.colorName.ur
            }
        }

    }
}
