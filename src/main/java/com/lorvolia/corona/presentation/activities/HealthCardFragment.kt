/*
 * Shows one user health card received as a Parcelable argument: the name, an ID number, a gender
 * icon, a QR image decoded from a Base64 string and a background tinted with the card's colour.
 * newInstance stores the card under CARD_INFO, and onViewCreated reads it back, so the card fields
 * are filled only when the fragment is built through newInstance. Without a card, only the
 * last-update line is set.
 */
package com.lorvolia.corona.presentation.activities

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ScalingUtilities
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.UserHealthCard
import java.util.Date

class HealthCardFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_health_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val healthCard = arguments?.getParcelable<UserHealthCard>(CARD_INFO)
        healthCard?.let {
            // A blank or whitespace-only name falls back to the current user's name from
            // AppController, which may itself be null.
            if (it.dataObject.name.trim().isEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text =
                    AppController.getInstance().currentUser?.name
            } else {
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text = it.dataObject.name
            }
            val tvEmiratesId = requireView().findViewById<CustomTextView>(R.id.tvEmiratesId)
            // The "--" text stays when neither number is present. A passport number replaces the
            // Emirates ID when both exist, because it is written second.
            tvEmiratesId.text = "--"
            // Only a gender starting with lowercase m gets the male icon. Every other value,
            // including one starting with uppercase M, gets the female icon.
            if (it.dataObject.gender.startsWith("m"))
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_male)
            else
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_female)

            if (isNotNullNorEmpty(it.dataObject.emiratesID)) {
                tvEmiratesId.text = it.dataObject.emiratesID
            }
            if (isNotNullNorEmpty(it.dataObject.passportNumber)) {
                tvEmiratesId.text = it.dataObject.passportNumber
            }

            requireView().findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(
                ScalingUtilities.getBitmapFromBase64(it.qr)
            )

            val layout = requireView().findViewById<LinearLayout>(R.id.layoutHealthCard)
            // colorCode must be hex digits without a leading #, because Color.parseColor throws
            // IllegalArgumentException for anything else. SRC_ATOP tints the background drawable
            // while keeping its existing shape.
            layout.background.setColorFilter(Color.parseColor("#" + it.dataObject.colorCode), PorterDuff.Mode.SRC_ATOP)
        }

        // The time shown is when the view is built, not a time taken from the card. The doubled
        // quote prints a literal apostrophe before the two-digit year.
        requireView().findViewById<CustomTextView>(R.id.tvLastUpdateDate)
            .text = DateUtils.format(Date(), "EEE, MMM d, ''yy")
    }

    companion object {
        private const val CARD_INFO = "CardInfo"

        /**
         * The card travels in the arguments Bundle, so it can be read again in onViewCreated.
         */
        fun newInstance(healthCard: UserHealthCard): HealthCardFragment {
            val fragment = HealthCardFragment()
            val args = Bundle()
            args.putParcelable(CARD_INFO, healthCard)
            fragment.arguments = args
            return fragment
        }
    }
}
