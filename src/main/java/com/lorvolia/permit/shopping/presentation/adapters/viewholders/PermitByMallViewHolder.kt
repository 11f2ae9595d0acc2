/*
 * Fills one list row with a shopper's permit request for a mall, including status text, mall
 * address, time window and reformatted date. It also sets colors and icons that depend on the
 * status. The bind method picks a branch by upper-casing the request status and comparing it with
 * the toString of ShoppingPermitStatus values. An accepted permit hides the status dot and shows a
 * QR image decoded from Base64 text. Pending and rejected permits show a colored dot and hide the
 * QR image. Each view is looked up on first access and then cached.
 */
package com.lorvolia.permit.shopping.presentation.adapters.viewholders

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.permit.domain.enums.ShoppingPermitStatus
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.domain.models.Permit

class PermitByMallViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private val tvStatus by lazy { itemView.findViewById<CustomTextView>(R.id.tvStatus) }
    private val tvDestination by lazy { itemView.findViewById<CustomTextView>(R.id.tvDestination) }
    private val tvTime by lazy { itemView.findViewById<CustomTextView>(R.id.tvTime) }
    private val tvDate by lazy { itemView.findViewById<CustomTextView>(R.id.tvDate) }
    val ivPermitStatus by lazy { itemView.findViewById<ImageView>(R.id.ivPermitStatus) }
    val ivQRCode by lazy { itemView.findViewById<ImageView>(R.id.ivQRCode) }

    fun bind(
        mall: Mall,
        permit: Permit
    ) {
        // capitalize upper-cases only the first character, so "pending" is shown as "Pending" and
        // the rest keeps its case.
        tvStatus.text = permit.requestStatus.capitalize()
        tvDestination.text = mall.address
        tvTime.text = permit.timeslot.open + " to " + permit.timeslot.close

        // Parses a timestamp with a literal 'Z' and shows it as short weekday, month, day and a
        // two-digit year. In the output pattern, the doubled quote prints one apostrophe before
        // the year.
        tvDate.text = DateUtils.format(
            permit.shoppingDate,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "EEE, MMM d, ''yy"
        )

        // Upper-casing makes the match ignore case. A status outside these three leaves text
        // color, icon and visibility as the previous bind of this recycled row set them.
        when(permit.requestStatus.toUpperCase()) {
            ShoppingPermitStatus.ACCEPTED.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                ivPermitStatus.setImageResource(R.drawable.circle_green)

                ivPermitStatus.visibility = View.GONE
                ivQRCode.visibility = View.VISIBLE

                // With no comma, indexOf gives -1 and the substring starts at 0, so the whole
                // string is decoded. For "data:image/png;base64,AAA", only "AAA" is decoded.
                if(permit.qrCode.isNotBlank()) {
                    // Skip any prefix up to the first comma before decoding the Base64 payload
                    val decodedString = Base64.decode(permit.qrCode.substring(permit.qrCode.indexOf(",") + 1), Base64.DEFAULT)
                    // BitmapFactory returns null for bytes it cannot read as an image, and a null
                    // bitmap clears the ImageView.
                    val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

                    ivQRCode.setImageBitmap(decodedByte)
                }
            }

            ShoppingPermitStatus.PENDING.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
                ivPermitStatus.setImageResource(R.drawable.circle_blue)

                ivPermitStatus.visibility = View.VISIBLE
                ivQRCode.visibility = View.GONE
            }

            ShoppingPermitStatus.REJECTED.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
                ivPermitStatus.setImageResource(R.drawable.circle_red)

                ivPermitStatus.visibility = View.VISIBLE
                ivQRCode.visibility = View.GONE
            }
        }
    }

}
