/*
 * Shows a user's health card inside a fragment. newInstance stores a UserHealthCard parcel in the
 * arguments, onCreateView inflates the layout, and onViewCreated reads the card back and fills the
 * text and image views. Traveller-only rows are hidden first. After that, each field overwrites
 * the layout's default text only when the card holds a non-empty value. Dates come in as a UTC
 * timestamp pattern and are reformatted through DateUtils for display.
 */
package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ScalingUtilities
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.UserHealthCard

class UpdatedHealthCardFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?  = inflater.inflate(R.layout.fragment_health_card_updated,container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the argument is missing, model is null. Only the visibility step then runs, and every
        // view keeps its layout text.
        val model = (arguments?.getParcelable(CARD_INFO) as UserHealthCard?)
        // visibility
        AppController.instance.currentUser?.let {
            // Rows are hidden only when a current user exists and is not a traveller. With no
            // current user, nothing is hidden.
            if (it.isTraveller().not()) {
                requireView().findViewById<LinearLayout>(R.id.layoutArrivalDate).gone()
                requireView().findViewById<LinearLayout>(R.id.layoutImmigration).gone()
                requireView().findViewById<LinearLayout>(R.id.layoutEpisodeNumber).gone()
                requireView().findViewById<LinearLayout>(R.id.layoutDateOfBirth).gone()
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestResult).gone()
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestDate).gone()
            }
        }
        model?.let {
            // A blank or whitespace-only name falls back to the current user's name, which may
            // itself be null.
            if(it.dataObject.name.trim().isEmpty()){
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text = AppController.instance.currentUser?.name
            } else{
                requireView().findViewById<CustomTextView>(R.id.tvFullName).text = it.dataObject.name
            }

            // The placeholder is set first so it remains whenever the emiratesID check below
            // fails.
            requireView().findViewById<CustomTextView>(R.id.tvEmiratesId).text = "--"

            // The check is case-sensitive. Only a gender starting with lowercase "m" picks male,
            // so "Male", an empty value or anything else shows the female icon and label.
            if(it.dataObject.gender.startsWith("m")) {
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_male)
                requireView().findViewById<CustomTextView>(R.id.tvGender).text = getString(R.string.lbl_male)
            } else {
                requireView().findViewById<ImageView>(R.id.ivAvatar).setImageResource(R.drawable.ic_female)
                requireView().findViewById<CustomTextView>(R.id.tvGender).text = getString(R.string.lbl_female)
            }

            if (it.dataObject.emiratesID.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvEmiratesId).text = it.dataObject.emiratesID
            }

            if (it.dataObject.passportNumber.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvPassportNumber).text = it.dataObject.passportNumber
            }

            if (it.dataObject.testResult.isNotNullNorEmpty()) {
                requireView().findViewById<CustomTextView>(R.id.tvSwabTestResult).text = it.dataObject.testResult
            }

            if (it.dataObject.testResultDate.isNotNullNorEmpty()) {
                // Because this runs after the hiding step, the swab rows reappear even for
                // non-travellers. The result row also shows whenever a date exists, even if
                // testResult was empty.
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestResult).show()
                requireView().findViewById<LinearLayout>(R.id.layoutSwabTestDate).show()
                requireView().findViewById<CustomTextView>(R.id.tvSwabTestDate).text =
                    DateUtils.format(
                        it.dataObject.testResultDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "d MMM, yyyy"
                    )
            }
            // The QR code arrives as Base64 text and is decoded into a bitmap.
            requireView().findViewById<ImageView>(R.id.ivQRCode)
                .setImageBitmap(ScalingUtilities.getBitmapFromBase64(it.qr))
            try {
                if (it.dataObject.immigrationClearanceTime.isNotNullNorEmpty()) {
                    // The output pattern puts "|" between date and time, and '' yields a literal
                    // apostrophe. For example, "Mar 5, '21 | 02:30 PM" splits into "Mar 5, '21"
                    // for arrival and "02:30 PM" for immigration.
                    val list = DateUtils.format(
                        it.dataObject.immigrationClearanceTime,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        "MMM d, ''yy | hh:mm a"
                    ).split("|")
                    requireView().findViewById<CustomTextView>(R.id.tvArrivalDate).text =
                        list[0].trim()
                    // If the formatted text has no "|", list[1] throws after the arrival date has
                    // already been set. That exception is caught below.
                    requireView().findViewById<CustomTextView>(R.id.tvImmigration).text =
                        list[1].trim()
                }
            } catch (e: Exception) {
                // The failure is only printed, so any view not yet written keeps its previous
                // text.
                e.printStackTrace()
            }
            if(it.dataObject.labEpisodeNumber.isNotNullNorEmpty()){
                requireView().findViewById<CustomTextView>(R.id.tvEpisodeNumber).text = it.dataObject.labEpisodeNumber
            }
            if(it.dataObject.birthDate.isNotNullNorEmpty()) {
                DateUtils.format(
                    it.dataObject.birthDate,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "MMM d, yyyy"
                ).also { dob ->
                    if (dob.isNotEmpty()) {
                        // The label is replaced only when formatting produced non-empty text.
                        requireView().findViewById<CustomTextView>(R.id.tvDateOfBirth).text = dob
                    }
                }
            }
        }
    }

    companion object{
        /**
         * This key is shared by newInstance, which writes the card, and onViewCreated, which reads
         * it.
         */
        private const val CARD_INFO = "CardInfo"
        /**
         * Passing the card through arguments rather than a constructor keeps it available when
         * Android recreates the fragment.
         */
        fun newInstance(healthCard:UserHealthCard): UpdatedHealthCardFragment {
            val fragment = UpdatedHealthCardFragment()
            val bundle = Bundle().apply {
                putParcelable(CARD_INFO,healthCard)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

}
