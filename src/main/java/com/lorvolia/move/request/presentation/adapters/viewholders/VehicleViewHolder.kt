/*
 * Fills one recycled vehicle row in a RecyclerView list from a Vehicle model. Child views are
 * looked up lazily on first use and then kept, so a holder that is reused finds each view only
 * once. bind always shows the plate and its source, then picks one of two layouts. A blank make
 * gets a bike label with the model, category and colour rows hidden. Any other make fills and
 * shows those rows.
 */
package com.lorvolia.move.request.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.Vehicle

class VehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each lazy delegate calls findViewById on first access only and caches the result for every
     * later bind of this holder.
     */
    private val tvCarMake: CustomTextView by lazy { itemView.findViewById(R.id.tvCarMake) }
    private val tvCarModel: CustomTextView by lazy { itemView.findViewById(R.id.tvCarModel) }
    private val tvPlateSource: CustomTextView by lazy { itemView.findViewById(R.id.tvPlateSource) }
    private val tvCarCategory: CustomTextView by lazy { itemView.findViewById(R.id.tvCarCategory) }
    private val tvCarColor: CustomTextView by lazy { itemView.findViewById(R.id.tvCarColor) }
    private val tvRequestCount: CustomTextView by lazy { itemView.findViewById(R.id.tvRequestCount) }
    /**
     * These two are public, unlike the rest, so code outside the holder can reach them; bind never
     * sets them.
     */
    val tvRequestMovePermit: CustomTextView by lazy { itemView.findViewById(R.id.tvRequestMovePermit) }
    val ivMore: ImageView by lazy { itemView.findViewById(R.id.ivMore) }
    private val layoutVehicleModel: LinearLayout by lazy { itemView.findViewById(R.id.layoutVehicleModel) }
    private val layoutVehicleCategory: LinearLayout by lazy { itemView.findViewById(R.id.layoutVehicleCategory) }
    private val layoutVehicleColor: LinearLayout by lazy { itemView.findViewById(R.id.layoutVehicleColor) }
    private val tvCarNumber: CustomTextView by lazy { itemView.findViewById(R.id.tvCarNumber) }


    fun bind(vehicle: Vehicle) {
        // The plate code and number are joined by one space, e.g. code "A" and number "12345" give
        // "A 12345".
        tvCarNumber.text = "${vehicle.plateCode} ${vehicle.plateNumber}"
        tvPlateSource.text = vehicle.emirate

        // isBlank is true for an empty make and for one of only whitespace, e.g. "  ", so both
        // count as a bike.
        if (vehicle.make.isBlank()) {
            tvCarMake.text = itemView.context.getString(R.string.lbl_bike)
            layoutVehicleModel.visibility = View.GONE
            layoutVehicleCategory.visibility = View.GONE
            layoutVehicleColor.visibility = View.GONE
        } else {
            tvCarMake.text = vehicle.make
            tvCarModel.text = vehicle.model
            tvCarCategory.text = vehicle.type
            tvCarColor.text = vehicle.colors

            tvRequestCount.text = "-"

            // Holders are recycled, so these rows must be set visible again here, or a row last
            // bound to a bike would keep them hidden.
            layoutVehicleModel.visibility = View.VISIBLE
            layoutVehicleCategory.visibility = View.VISIBLE
            layoutVehicleColor.visibility = View.VISIBLE
        }
    }
}
