/*
 * Shows one statistic in a bottom sheet: a full count with thousands separators, a label, and an
 * icon with a tinted background. The values go in through newInstance as arguments and are read
 * back and bound once the view exists. Because they live in arguments, the sheet can show them
 * again when the fragment manager recreates it.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.corona.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Locale

class StatsBottomSheet: BottomSheetDialogFragment() {

    companion object {
        private const val KEY_FULL_NUM = "FullNumber"
        private const val KEY_LABEL = "Label"
        private const val KEY_ICON = "Icon"
        private const val KEY_ICON_BG = "IconBg"

        /**
         * resId is a drawable resource for setImageResource, and bgColor is a color resource id
         * rather than a color value, since onViewCreated resolves it with ContextCompat.getColor.
         */
        fun newInstance(fullNumber: Long, label: Int, resId: Int, bgColor: Int): StatsBottomSheet {
            val fragment = StatsBottomSheet()
            val bundle = Bundle()
            bundle.apply {
                putLong(KEY_FULL_NUM, fullNumber)
                putInt(KEY_LABEL, label)
                putInt(KEY_ICON, resId)
                putInt(KEY_ICON_BG, bgColor)
            }

            fragment.apply {
                arguments = bundle
            }

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, before the dialog is built, so the custom sheet theme takes effect.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bottom_sheet_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments nothing is bound, and the views keep their layout contents.
        arguments?.let {
            // Locale.ENGLISH fixes the grouping separator to a comma whatever the device locale,
            // so 1234567 becomes "1,234,567".
            val fullNum = String.format(Locale.ENGLISH, "%,d", it.getLong(KEY_FULL_NUM))
            var label = it.getInt(KEY_LABEL)
            val icon = it.getInt(KEY_ICON)
            val iconBg = it.getInt(KEY_ICON_BG)

            view.findViewById<CustomTextView>(R.id.tvTotalNumber).text = fullNum
            view.findViewById<CustomTextView>(R.id.lblStatsType).setText(label)
            view.findViewById<ImageView>(R.id.ivIcon).setImageResource(icon)
            view.findViewById<ImageView>(R.id.ivIcon).background.setTint(ContextCompat.getColor(requireContext(),
                iconBg
            ))
        }
    }
}
