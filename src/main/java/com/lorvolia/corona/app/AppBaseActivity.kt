/*
 * Shared base for the app's screens: it applies the saved language on creation, routes a user
 * after launch or after a tapped notification, and offers the inquiry, rating and error prompts.
 * moveToDestination is the entry point: with no extras it calls moveToDashboard, and with extras
 * it calls moveToNotifiedDestination. Screens opened from a notification use the
 * REQUEST_NOTIFICATION code, so onActivityResult can send the user on to the dashboard when one
 * returns RESULT_OK. Settings and the session are read and written through AppController.instance.
 */
package com.lorvolia.corona.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.enums.Role
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.models.CallerInfo
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.base.ui.activities.ChatActivity
import com.lorvolia.base.ui.activities.IncomingOutgoingCallActivity
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.extensions.isNotNullNorEmpty
import com.lorvolia.base.utils.extensions.ifNull
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.startAsNewTask
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.enums.VisaType
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.lorvolia.corona.presentation.activities.InformationActivity
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.presentation.activities.VisaTypeActivity
import com.lorvolia.corona.presentation.fragments.DashboardInfoCardsFragment
import com.lorvolia.corona.utils.VariantUtils
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import org.json.JSONObject

open class AppBaseActivity : BaseActivity() {

    /**
     * Request code used by all three notification launches and matched in onActivityResult. Other
     * request codes are ignored there.
     */
    private val REQUEST_NOTIFICATION = 23

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CURRENT_LANG is set from the controller before LocaleUtil.setLocale runs, so the locale
        // and the stored code match for this screen.
        CURRENT_LANG = AppController.instance.currentLanguageCode
        LocaleUtil.setLocale(this, CURRENT_LANG)
    }

    /**
     * Shows msg in a dialog that can't be cancelled, with an OK button and an empty negative
     * label. Both OK and dismiss clear the "InquiryUpdate" preference.
     */
    fun displayInquiryUpdates(msg: String) {
        val title: String = getString(R.string.lbl_inquiry_update)
        val dialog: WarningDialogFragment = WarningDialogFragment.newInstance(
            title,
            msg,
            getString(R.string.lbl_ok),
            ""
        )
        dialog.listener = object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {
                AppController.instance.setPref("InquiryUpdate", "")
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {

            }

            override fun onDismiss(dialog: DialogFragment) {
                AppController.instance.setPref("InquiryUpdate", "")
            }
        }
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "InquiryUpdate")
    }

    /**
     * Maps each information card to a "CardType" extra for InformationActivity: Symptoms 0,
     * Preventions 1, Treatments 2, Guidelines 3, FAQs 4. Any other card does nothing. The context
     * argument, not this activity, is used to start the screen.
     */
    fun setInformationCards(fragDashboardInfoCards: DashboardInfoCardsFragment, context: Context) {
        fragDashboardInfoCards.setOnCardClickListener {
            val params = Bundle()
            when (it) {
                is Information.Symptoms -> {
                    params.putInt("CardType", 0)
                    start(InformationActivity::class, context, params)
                }
                is Information.Preventions -> {
                    params.putInt("CardType", 1)
                    start(InformationActivity::class, context, params)
                }
                is Information.Treatments -> {
                    params.putInt("CardType", 2)
                    start(InformationActivity::class, context, params)
                }
                is Information.Guidelines -> {
                    params.putInt("CardType", 3)
                    start(InformationActivity::class, context, params)
                }
                is Information.FAQs -> {
                    params.putInt("CardType", 4)
                    start(InformationActivity::class, context, params)
                }
                else -> {}
            }
        }
    }

    /**
     * Because user has a default but sourceActivity does not, callers that omit user must pass the
     * later arguments by name.
     */
    fun moveToDestination(
        user: User? = AppController.instance.currentUser,
        sourceActivity: AppCompatActivity,
        extras: Bundle? = null
    ) {
        // Any missing piece (no active session, a null user, or an empty id) opens LandingActivity
        // as a new task.
        if (AppController.instance.isSessionActive()) {
            if (user != null) {
                if (user.id.isNotNullNorEmpty()) {
                    if (extras == null) {
                        moveToDashboard(user, sourceActivity)
                    } else {
                        moveToNotifiedDestination(extras, user.id, sourceActivity)
                    }
                } else {
                    startAsNewTask(LandingActivity::class, sourceActivity)
                }
            } else {
                startAsNewTask(LandingActivity::class, sourceActivity)
            }
        } else {
            startAsNewTask(LandingActivity::class, sourceActivity)
        }
    }

    /**
     * Only a patient who has a gender set but no uploaded documents goes to VisaTypeActivity.
     * Every other case goes to UserDashboardActivity, including a null userDetail or an empty
     * gender.
     */
    private fun moveToDashboard(usr: User, sourceActivity: AppCompatActivity) {
        usr.userDetail?.let {
            if (it.gender.isNotNullNorEmpty()) {
                if (usr.isCurrentlyPatient) {
                    if (!isDocumentsUploaded(usr)) {
                        startAsNewTask(VisaTypeActivity::class, sourceActivity)
                    } else {
                        startAsNewTask(UserDashboardActivity::class, sourceActivity)
                    }
                } else {
                    startAsNewTask(UserDashboardActivity::class, sourceActivity)
                }
            } else {
                startAsNewTask(UserDashboardActivity::class, sourceActivity)
            }
        } ?: run {
            startAsNewTask(UserDashboardActivity::class, sourceActivity)
        }
    }

    /**
     * Two extras layouts are accepted:
     * "NotificationAction"/"NotificationPayload"/"NotificationId", or "action"/"payload".
     * Whichever layout is found, its keys must hold those exact types, because the casts throw
     * otherwise.
     */
    private fun moveToNotifiedDestination(
        extras: Bundle,
        userId: String,
        sourceActivity: AppCompatActivity
    ) {
        var action = ""
        var payload = ""
        // Stays 0 for the "action"/"payload" layout, which carries no id.
        var notificationId = 0
        if (extras.containsKey("NotificationAction")) {
            action = extras["NotificationAction"] as String
            payload = extras["NotificationPayload"] as String
            notificationId = extras["NotificationId"] as Int
            val isFromNotification = extras["IsFromNotification"] as Boolean
        } else if (extras.containsKey("action")) {
            action = extras["action"] as String
            payload = extras["payload"] as String
        }

        // An empty action, or one not matched below, launches nothing.
        if (action.isNotEmpty()) {
            when {
                action.equals("CALL_START", true) -> {
                    // The payload must be a JSON object with an "ejson" object inside, or
                    // JSONObject throws.
                    val ejson = JSONObject(payload).getJSONObject("ejson")
                    // If a video call is already running, the incoming call notification is
                    // dropped.
                    if (!IS_VIDEO_CALL_RUNNING) {
                        val b = Bundle()
                        val callSession: CallSession =
                            Gson().fromJson(ejson.toString(), CallSession::class.java)
                        // The parsed session's type is overwritten with 2 before it is passed to
                        // IncomingOutgoingCallActivity along with the notification id and the
                        // access token.
                        callSession.callType = 2
                        b.putParcelable("CallSession", callSession)
                        b.putInt("NotificationId", notificationId)
                        b.putString("ExtrasAuthToken", AppController.instance.sessionAccessToken)
                        startForResult(
                            IncomingOutgoingCallActivity::class,
                            sourceActivity,
                            REQUEST_NOTIFICATION,
                            b
                        )
                    }
                }
                action.equals("CHAT_MESSAGE", true) -> {
                    val ejson = JSONObject(payload).getJSONObject("ejson")
                    // The chat partner is the notification's senderId. The current user id is
                    // passed as both "MyId" and "PatientId".
                    val doctorId = ejson.getString("senderId")
                    val b = Bundle()
                    b.putString("MyId", userId)
                    b.putString("ReceiverId", doctorId)
                    b.putString("PatientId", userId)
                    val doctorName = getString(R.string.lbl_doctor)
                    // The session extra is added only when makeCallSession finds a current user.
                    // Otherwise ChatActivity starts without it.
                    makeCallSession(doctorId, doctorName)?.let { session ->
                        b.putParcelable("CallSession", session)
                    }
                    b.putString("Token", AppController.instance.sessionAccessToken)
                    startForResult(
                        ChatActivity::class,
                        sourceActivity,
                        REQUEST_NOTIFICATION,
                        b
                    )
                }
                action.equals("PRESS_RELEASE", true)
                        || action.equals("GLOBAL_UPDATE", true)
                        || action.equals("ANNOUNCEMENTS", true) -> {
                    // Opening any of these articles clears both the live badge flag and the stored
                    // badge preference.
                    AppController.instance.newPressReleaseNotification.postValue(false)
                    AppController.instance.setPref("ReleaseNotificationsBadge", false)
                    // Here "ejson" is read as a string and parsed again as JSON to get "_id". The
                    // action itself is passed on as the article type.
                    val ejson = JSONObject(payload).getString("ejson")
                    val id =
                        JSONObject(ejson).getString("_id")
                    val b = Bundle()
                    b.putString("ArticleId", id)
                    b.putString("ArticleType", action)
                    startForResult(
                        ArticleDetailActivity::class,
                        sourceActivity,
                        REQUEST_NOTIFICATION,
                        b
                    )
                }
            }
        }
    }

    /**
     * GCC_CITIZEN and VISITOR need a passport front image. RESIDENT and CITIZEN need either an
     * Emirates ID or an entry permit front image. Any other visa type, or a null userDetail, gives
     * false.
     */
    private fun isDocumentsUploaded(user: User): Boolean {
        var isDocumentsUploaded = false
        user.userDetail?.let {
            val userType = it.userVisaType
            if (userType == VisaType.GCC_CITIZEN.toString()
                || userType == VisaType.VISITOR.toString()
            ) {
                isDocumentsUploaded = it.passportInfo?.frontImgUrl.isNotNullNorEmpty()
            } else if (userType == VisaType.RESIDENT.toString()
                || userType == VisaType.CITIZEN.toString()
            ) {
                isDocumentsUploaded = it.emiratesIdInfo?.frontImgUrl.isNotNullNorEmpty()
                        || it.entryPermitInfo?.frontImgUrl.isNotNullNorEmpty()
            }
        }
        return isDocumentsUploaded
    }

    /**
     * Hands the callback to VariantUtils.getConfigs along with this activity wrapped in a
     * WeakReference.
     */
    fun getRemoteConfigs(mCallback: (isSuccess: Boolean, configs: RemoteConfig) -> Unit) {
        VariantUtils.getConfigs(mCallback, WeakReference(this))
    }

    /**
     * Returns the subscription only when registration has not been recorded yet and the observable
     * exists. Otherwise it returns null. Topic subscription happens either right away (already
     * registered) or after a successful registration.
     */
    fun checkIfDeviceIsRegistered(): Disposable? {
        if (!AppController.instance.getBoolPrefs("IsDeviceRegistered", false)) {
            return AppController.instance.deviceRegistrationObservable?.subscribe({
                // The flag is stored before subscribing to topics, so later calls take the
                // already-registered branch.
                AppController.instance.setPref("IsDeviceRegistered", true)
                Log.d("TAG", "Device Registered successfully")
                AppController.instance.subscribeForTopics()
            }, {
                // Errors are only logged. The flag stays false, so the next call tries again.
                it.message?.let {
                    Log.d("TAG", it)
                }
            })
        } else {
            Log.d("TAG", "Device is Registered Previously")
            AppController.instance.subscribeForTopics()
        }
        return null
    }

    /**
     * A member extension on Activity. It toasts the exception message, or the generic error string
     * when the message is null.
     */
    fun Activity.showExceptionMessage(ex: Exception) {
        ex.message?.let { showToast(it) }.ifNull {
            showToast(getString(R.string.err_went_wrong))
        }
    }

    /**
     * The prompt appears only if the user has not rated yet and has already generated a help
     * query. Otherwise the activity finishes at once.
     */
    fun rateThisAppDialog() {
        if (!AppController.instance.getBoolPrefs("HasUserRated", false)
            && AppController.instance.getBoolPrefs("IsGetHelpQuerryGenerated", false)
        ) {
            val title = getString(R.string.lbl_rate_app)
            val message = getString(R.string.msg_rate_app)
            val dialog: WarningDialogFragment = WarningDialogFragment.newInstance(
                title,
                message,
                getString(R.string.lbl_rate_now),
                getString(R.string.lbl_later)
            )
            dialog.listener = object : WarningDialogFragment.WarningDialogListener {
                override fun onDialogPositiveClick(dialog: DialogFragment) {
                    // Passes the application context, not the activity, along with a fixed package
                    // identifier.
                    VariantUtils.rateThisApp(
                        WeakReference(applicationContext),
                        "ae.gov.dha.covid19"
                    )
                }

                override fun onDialogNegativeClick(dialog: DialogFragment) {
                    // Choosing "later" or dismissing the dialog finishes the activity.
                    finish()
                }

                override fun onDismiss(dialog: DialogFragment) {
                    finish()
                }
            }
            dialog.show(supportFragmentManager, "DIALOG_RATING")
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG", "App Base Activity: " + resultCode)
        // The user is routed with savedUser rather than currentUser, so a null saved user leaves
        // the screen in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_NOTIFICATION) {
                AppController.instance.savedUser?.let {
                    moveToDashboard(it, this)
                }
            }
        }
    }

    companion object {
        // Builds a call session between the current user and the assigned doctor
        fun makeCallSession(senderId: String, senderType: String): CallSession? {
            // Returns null when there is no current user. A null user name becomes an empty
            // string.
            AppController.instance.currentUser?.let {
                val caller =
                    CallerInfo(it.id, it.name ?: "", Role.USER.toString())
                val receiver = CallerInfo(
                    senderId,
                    senderType,
                    Role.PARAMEDIC.toString()
                )
                // The channel name is the receiver id followed by the caller id, for example
                // receiver "d1" and caller "u7" give "d1u7".
                val channelName = receiver.userId + caller.userId
                return CallSession(
                    caller,
                    receiver,
                    "CALL_START",
                    channelName
                )
            }
            return null
        }
    }

}
