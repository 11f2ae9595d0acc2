package com.lorvolia.corona.presentation.activities

import android.widget.LinearLayout
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * The dashboard members that the patient's get-help sheet (check in, SOS, call back) works with;
 * UserDashboardActivity and PatientDashboardActivity both host that sheet.
 */
interface GetHelpSheetHost {
    val userViewModel: UserViewModel
    val userId: String
    /**
     * False marks the next patient alert as a call back; it is set just before the alert is sent.
     */
    var isSOSRequest: Boolean
    val bottomSheet: BottomSheetBehavior<LinearLayout>
    fun disableCheckIn()
}
