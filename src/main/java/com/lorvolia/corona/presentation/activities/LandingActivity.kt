/*
 * The entry screen offers three actions: sign up, log in or change the language. Signing up or
 * logging in opens the next screen and closes this one. When a language is picked, the choice is
 * saved, the locale is applied, and this screen restarts with its own launching intent so the new
 * language takes effect.
 */
package com.lorvolia.corona.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.lorvolia.base.ui.CustomButton
import com.lorvolia.base.ui.dialogs.CustomLanguagePicker
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.utils.setSingleOnClickListener

class LandingActivity : AppBaseActivity(), CustomLanguagePicker.LanguageSelectionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        // finish() runs right after start, so this screen is removed from the back stack and Back
        // from the next screen does not come back here.
        findViewById<CustomButton>(R.id.btnSignUp).setSingleOnClickListener {
            start<VisaTypeActivity2>(this)
            finish()
        }
        findViewById<CustomButton>(R.id.btnLogin).setSingleOnClickListener {
            start<LoginActivity>(this)
            finish()
        }
    }

    fun btnChangeLanguageOnClick(view: View) {
        // This activity implements the picker's LanguageSelectionListener, so the user's choice is
        // handled in onLanguageSelected below.
        CustomLanguagePicker.newInstance(true).show(supportFragmentManager, "LanguagePicker")
    }

    override fun onLanguageSelected(selectedLocale: String) {

        // The "IsLanguageSelected" flag and the locale string are both saved before LocaleUtil
        // applies the locale to this context.
        AppController.getInstance().setPref("IsLanguageSelected", true)
        AppController.getInstance().setCurrentLanguage(selectedLocale)
        LocaleUtil.setLocale(this, selectedLocale)

        // Restart this screen without animation so the new locale is applied
        val intent = intent
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

        // Calling overridePendingTransition(0, 0) on both sides of finish and startActivity turns
        // off the exit and enter animations, so the restart looks like an in-place refresh.
        overridePendingTransition(0, 0)
        finish()
        startActivity(intent)
        overridePendingTransition(0, 0)

    }

}
