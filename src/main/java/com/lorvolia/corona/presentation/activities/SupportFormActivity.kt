package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.viewmodels.InquiriesViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener
import kotlinx.android.synthetic.main.activity_support_form.*

/**
 * "Having trouble?": a support ticket (POST auth/mobile-ticket), also before any login.
 */
class SupportFormActivity : AppBaseActivity() {

    private val viewModel: InquiriesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_form)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tvToolbarTitle.text = getString(R.string.lbl_support)

        // Prefilled from the saved user. Before any login both prefs are empty and the fields
        // start blank.
        etFullName.textContent = AppController.instance.getPrefs("UserName", "")
        // The user may still edit the phone. The ticket carries whatever is typed.
        etPhone.textContent = AppController.instance.getPrefs("UserPhone", "")
        btnSubmit.setSingleOnClickListener { submit() }

        viewModel.support.observe(this, Observer {
            it ?: return@Observer
            if (it.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
            when (it.status) {
                Resource.Status.SUCCESS -> it.data?.apply {
                    // Only an accepted ticket closes the form. A refusal shows the server message
                    // and keeps the typed text for another try.
                    if (status) {
                        showToast(getString(R.string.msg_query_submitted))
                        finish()
                    } else showDialog(msg)
                }
                Resource.Status.ERROR, Resource.Status.EMPTY -> showErrorToast(it)
                else -> {}
            }
        })
    }

    private fun submit() {
        // The checks run in order and stop at the first failing field, which shows its own error.
        // The e-mail is not checked and may be sent empty.
        if (ValidationUtils.isValidInput(etFullName, String.format(getString(R.string.err_valid_input), getString(R.string.hint_full_name)))
            && ValidationUtils.isValidInput(etPhone, getString(R.string.err_valid_phone), 5)
            && ValidationUtils.isValidInput(etMessage, String.format(getString(R.string.err_valid_input), getString(R.string.hint_message)))
        ) {
            viewModel.needHelp(
                hashMapOf(
                    "fullName" to etFullName.textContent.trim(),
                    "phone" to etPhone.textContent.trim(),
                    "email" to etEmail.textContent.trim(),
                    "message" to etMessage.textContent.trim()
                )
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow finishes the screen, and the superclass still gets the item.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }
}
