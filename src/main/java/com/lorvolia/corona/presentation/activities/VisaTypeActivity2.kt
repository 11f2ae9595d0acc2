package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.View
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.domain.enums.VisaType
import kotlinx.android.synthetic.main.activity_visa_type_v2.*

/**
 * The first sign-up step: the user picks a user type, and the sign-up form opens for that type.
 */
class VisaTypeActivity2 : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visa_type_v2)
        setSupportActionBar(toolbar)
        ivToolbarIcon.visibility = View.VISIBLE
    }

    // A layout onClick handler must be public and take the View, so these keep that signature.
    fun cardTypeCitizenOnClick(view: View) = signUpAs(VisaType.CITIZEN)

    fun cardTypeResidentOnClick(view: View) = signUpAs(VisaType.RESIDENT)

    fun cardTypeVisitorOnClick(view: View) = signUpAs(VisaType.VISITOR)

    fun cardTypeGccCitizenOnClick(view: View) = signUpAs(VisaType.GCC_CITIZEN)

    /**
     * The extras this screen was started with (the phone number that the login screen did not
     * find) go on to the form beside "VisaType".
     */
    private fun signUpAs(visaType: VisaType) {
        // The form gets every extra this screen received, plus the chosen type.
        val bundle = intent.extras ?: Bundle()
        bundle.putParcelable("VisaType", visaType)
        start(SignUpActivity::class, this, bundle)
    }
}
