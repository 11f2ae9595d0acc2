/*
 * Fills a health card row in three independent steps: the test result as a coloured circle with a
 * label, the swab test date reformatted for display, and a QR image decoded from the Base64 string
 * in `qr`. Every branch sets each view's text and styling, so a recycled row never keeps the
 * previous card's values.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ScalingUtilities
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.UserHealthCard

class HealthCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvSwabTestDate by lazy { itemView.findViewById<TextView>(R.id.tvSwabTestDate) }
    private val ivTestResult by lazy { itemView.findViewById<ImageView>(R.id.ivTestResult) }
    private val tvTestResult by lazy { itemView.findViewById<TextView>(R.id.tvTestResult) }
    private val ivQRCode by lazy { itemView.findViewById<ImageView>(R.id.ivQRCode) }

    fun bind(healthCard: UserHealthCard) {

        if (healthCard.dataObject.testResult.isNotNullNorEmpty()) {
            // The match ignores case, so "detected" or "DETECTED" turns red. Any other non-empty
            // value, such as "Negative", falls to the green not-detected state.
            if (healthCard.dataObject.testResult.equals("Detected", true)) {

                tvTestResult.setTextColor(ContextCompat.getColor(itemView.context,R.color.colorRed))
                ivTestResult.setBackgroundResource(R.drawable.circle_red)
                tvTestResult.text = itemView.context.getString(R.string.lbl_detected)
            } else {
                tvTestResult.setTextColor(ContextCompat.getColor(itemView.context,R.color.colorPrimary))
                ivTestResult.setBackgroundResource(R.drawable.circle_primary_green)
                tvTestResult.text = itemView.context.getString(R.string.lbl_not_detected)
            }
        } else {
            // A null or empty result shows "--" in grey and sets all three properties, overriding
            // any earlier red or green state.
            tvTestResult.text = "--"
            tvTestResult.setTextColor(ContextCompat.getColor(itemView.context,R.color.colorGrey))
            ivTestResult.setBackgroundResource(R.drawable.circle_grey)
        }

        if (healthCard.dataObject.testResultDate.isNotNullNorEmpty()) {
            // Parses a timestamp with literal T and Z, such as year-month-day T
            // hours:minutes:seconds.millis Z. It renders as the day without a leading zero, a
            // short month name and a four-digit year.
            tvSwabTestDate.text = DateUtils.format(
                healthCard.dataObject.testResultDate,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "d MMM, yyyy"
            )
        } else {
            // Without a date, "--" replaces whatever a previously bound card left.
            tvSwabTestDate.text = "--"
        }

        // Decodes the bitmap again on every bind.
        ivQRCode.setImageBitmap(ScalingUtilities.getBitmapFromBase64(healthCard.qr))
    }
}
