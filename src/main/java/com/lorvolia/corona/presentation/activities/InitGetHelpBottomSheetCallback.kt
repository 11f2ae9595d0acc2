package com.lorvolia.corona.presentation.activities

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The get-help sheet is either hidden or open: dragged down to its collapsed height, it hides.
 */
class InitGetHelpBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
            // Setting the state here calls this again with STATE_HIDDEN, which the check above
            // lets through.
            BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
