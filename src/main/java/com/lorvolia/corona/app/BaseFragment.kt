/*
 * Shared helpers for the app's fragments, which subclass this type to reuse them. showError turns
 * a failed Resource into a toast. setInformationCards routes a card click to InformationActivity
 * with an int type code from Consts. Two helpers show non-cancelable WarningDialogFragment dialogs
 * on the child fragment manager. The outgoing-call path first checks a remote-config maintenance
 * flag. It then sends the session on an io thread and handles the reply on the main thread,
 * posting a call log and opening the call screen when the reply reports success.
 */
package com.lorvolia.corona.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.data.remote.NotificationsApiService
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.CallLogType
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.base.ui.activities.MaintenanceActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.presentation.activities.InformationActivity
import com.lorvolia.corona.presentation.fragments.DashboardInfoCardsFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * BaseFragment: A base class that will contain all common functions
 * to be used by other fragments in the application
 */
open class BaseFragment : Fragment() {

    /**
     * Picks the text by precedence: a literal message wins over messageRes, and the generic
     * err_went_wrong string is used only when both are null. For example, a Resource with both
     * message and messageRes set shows only message.
     */
    protected fun <T> showError(it: Resource<T>) {
        if (it.message != null) {
            showToast(it.message!!)
        } else if (it.messageRes != null) {
            it.messageRes?.let {
                val errorMessage = getString(it)
                showToast(errorMessage)
            }
        } else {
            val errorMessage = getString(R.string.err_went_wrong)
            showToast(errorMessage)
        }
    }

    /**
     * Registers one listener on the cards fragment. Each known Information subtype maps to a fixed
     * int under EXTRAS_INFO_TYPE (for example, FAQs sends 4). Any other subtype falls into the
     * empty else branch and does nothing. The passed context, not the fragment's own, is used to
     * start the activity.
     */
    fun setInformationCards(fragDashboardInfoCards: DashboardInfoCardsFragment, context: Context) {

        fragDashboardInfoCards.setOnCardClickListener {

            // A new Bundle is built on every click, so no extras carry over from an earlier card.
            val bundle = Bundle()
            when (it) {
                is Information.Symptoms -> {
                    bundle.putInt(Consts.EXTRAS_INFO_TYPE, Consts.EXTRAS_INFO_TYPE_SYMPTOMS)
                    start(InformationActivity::class, context, bundle)
                }
                is Information.Preventions -> {
                    bundle.putInt(Consts.EXTRAS_INFO_TYPE, Consts.EXTRAS_INFO_TYPE_PREVENTIONS)
                    start(InformationActivity::class, context, bundle)
                }
                is Information.Treatments -> {
                    bundle.putInt(Consts.EXTRAS_INFO_TYPE, Consts.EXTRAS_INFO_TYPE_TREATMENTS)
                    start(InformationActivity::class, context, bundle)
                }
                is Information.Guidelines -> {
                    bundle.putInt(Consts.EXTRAS_INFO_TYPE, Consts.EXTRAS_INFO_TYPE_GUIDELINES)
                    start(InformationActivity::class, context, bundle)
                }
                is Information.FAQs -> {
                    bundle.putInt(Consts.EXTRAS_INFO_TYPE, Consts.EXTRAS_INFO_TYPE_FAQS)
                    start(InformationActivity::class, context, bundle)
                }
                else -> {}
            }
        }

    }

    /**
     * Shows msg in a dialog that can only be closed through its button. Both the positive click
     * and the dismiss callback write the same value to PREFS_INQUIRY_UPDATE, so either exit path
     * updates the stored inquiry message.
     */
    fun displayInquiryUpdates(msg: String) {
        val dialog = WarningDialogFragment.newInstance(
            getString(R.string.lbl_inquiry_update),
            msg,
            getString(R.string.lbl_ok),
            ""
        )
        dialog.setListener(object :
            WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {
                AppController.getInstance().setPref(Consts.PREFS_INQUIRY_UPDATE, "")
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {
            }

            override fun onDismiss(dialog: DialogFragment) {
                AppController.getInstance().setPref(Consts.PREFS_INQUIRY_UPDATE, "")
            }
        })
        dialog.isCancelable = false
        dialog.show(childFragmentManager, "InquiryUpdate")
    }

    /**
     * Returns null without making any request when remote config marks the call server as under
     * maintenance; it opens MaintenanceActivity instead. Otherwise it returns the subscription,
     * which the caller can dispose to stop the callbacks from running after the fragment is gone.
     */
    fun makeOutgoingCallWith(
            session: CallSession,
            token: String? = null
    ): Disposable? {
        if (BaseAppController.remoteConfig.isCallServerUnderMaintenance) {
            start(MaintenanceActivity::class, context)

            return null
        }
        return ApiManger.newRequest(NotificationsApiService::class.java, token)
                .notify(session)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A reply with status false shows the generic error toast. A transport error
                    // reaches only the second lambda, where it is printed and the user sees
                    // nothing.
                    if (it.status) {
                        val callLog = CallLog(
                                callerId = session.sender.userId,
                                callerName = session.sender.userName,
                                receiverId = session.receiver.userId,
                                receiverName = session.receiver.userName,
                                logType = CallLogType.SEND_CALL_NOTIFICATION
                        )

                        // The call log is posted without waiting for its result, and the
                        // Disposable it returns is dropped, so a failed log never stops the call
                        // screen from opening.
                        postCallLog(callLog, token)

                        val bundle = Bundle()
                        // The activity receives the CallSession returned by the server (it.data),
                        // not the session passed in.
                        bundle.putParcelable("CallSession", it.data)
                        start(IncomingOutgoingCallActivity::class, context, bundle)
                    } else {
                        val errorMessage = getString(R.string.err_went_wrong)
                        showToast(errorMessage)
                    }
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * The outcome is only logged under the CALL_LOG tag. Callers that need to cancel the request
     * must keep the returned Disposable.
     */
    fun postCallLog(callLog: CallLog, token: String? = null) =
            ApiManger.newRequest(NotificationsApiService::class.java, token)
                    .postLog(callLog)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.status) {
                            Log.d("CALL_LOG", "Call log posted")
                        } else {
                            Log.e("CALL_LOG", "Error : Call log not posted successfully")
                        }
                    }, {
                        it.printStackTrace()
                    })

    /**
     * The default title and button label are resolved with getString at call time, so calling this
     * while the fragment is not attached to a context fails.
     */
    fun showErrorMessage(
            title: String = getString(R.string.lbl_error),
            message: String, pBtnLabel: String? = getString(R.string.lbl_update)) {
        val dialog =
                WarningDialogFragment.newInstance(
                        title,
                        message,
                        pBtnLabel
                )
        // Only the positive button closes the dialog; the negative and dismiss callbacks do
        // nothing.
        dialog.setListener(object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {
            }

            override fun onDismiss(dialog: DialogFragment) {
            }

        })
        // Since the dialog can't be cancelled, back presses and outside touches leave it open, and
        // the positive button is the way out.
        dialog.isCancelable = false
        dialog.show(childFragmentManager, "error")
    }

}
