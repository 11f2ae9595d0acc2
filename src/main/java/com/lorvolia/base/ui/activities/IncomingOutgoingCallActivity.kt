/*
 * Call screen that rings for a video call. onCreate reads a CallSession and an auth token from the
 * intent extras, posts a log that the call notification arrived, and shows either the incoming
 * layout with accept and reject buttons or the outgoing layout with a cancel button. Two
 * main-thread handlers drive the timeouts: an incoming call is marked missed and closed after 30
 * seconds, and an outgoing call joins the Jitsi room after 2 seconds. Each button stops the sound,
 * reports the choice through sendCallAction and postCallLog, clears the notification and finishes.
 * postLog is built once in onCreate and then changed by whichever button ends the screen.
 */
package com.lorvolia.base.ui.activities

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.lifecycle.Observer
import com.lorvolia.base.R
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.CallAction
import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.CallLogType
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.utils.MediaPlayerManager
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import java.net.URL
import kotlinx.android.synthetic.main.activity_incoming_outgoing_call.*
import org.jitsi.meet.sdk.JitsiMeet
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions

class IncomingOutgoingCallActivity : BaseActivity() {

    /**
     * Null unless the intent carries ExtrasAuthToken; it is passed unchanged to postCallLog and to
     * the reject action.
     */
    private var authToken: String? = null
    private lateinit var mediaPlayerManager: MediaPlayerManager
    private var session: CallSession? = null
    private var roomId: String = "covid19"
    /**
     * Replaced in onCreate by a log built from the session, so the button handlers change and
     * re-post that same object.
     */
    private var postLog =
        CallLog()
    /**
     * Stays -1 when the extras lack NotificationId, and is handed to clearNotifications as is.
     */
    private var notificationId = -1
    /**
     * Per the when in onCreate, 2 selects the incoming layout and 1 the outgoing one; any other
     * value from the session shows neither layout and starts no timer.
     */
    private var callType = 2
    private var isInComing = true
    private val MAX_WAIT_IN_COMING: Long = 30000 // milliseconds
    private val MAX_WAIT_OUT_GOING: Long = 2000 // milliseconds

    private val mCallHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Missed-call timeout: marks the session CALL_MISSED and sends it, then closes the screen even
     * when no session was given.
     */
    private val mCallRunnable = Runnable {
        session?.run {
            callAction = "CALL_MISSED"
            sendCallAction(this)
        }
        finish()
    }

    private val mAutoJoinHandler = Handler(Looper.getMainLooper())
    /**
     * Outgoing auto-join: joins the session's room and closes; with no session it only closes.
     */
    private val mAutoJoinRunnable = Runnable {
        session?.let { joinVideoCall(roomId, it) }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_outgoing_call)

        // setShowWhenLocked exists only from API 27, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        }

        //for close after call end i.e. call end notification received
        BaseAppController.callEndedNotification.observe(this@IncomingOutgoingCallActivity, Observer {
            if (it) {
                // Resetting the shared flag before finishing keeps the next call screen from being
                // closed at once, since LiveData replays the last value to a new observer.
                BaseAppController.callEndedNotification.postValue(false)
                finish()
            }
        })

        // Shown as the calling message when no session supplies a displayName.
        var name = "..."
        val bundleData = intent.extras
        if (bundleData != null) {
            notificationId = bundleData.getInt("NotificationId", -1)
            if (bundleData.containsKey("ExtrasAuthToken")) {
                authToken = bundleData.getString("ExtrasAuthToken")
            }

            if (bundleData.containsKey(EXTRAS_CALL_SESSION)) {
                session = bundleData.getParcelable(EXTRAS_CALL_SESSION)
                session?.run {
                    // The session's room and call type replace the field defaults, so the when
                    // below and any join use the session's values.
                    this@IncomingOutgoingCallActivity.roomId = this.roomId
                    this@IncomingOutgoingCallActivity.callType = this.callType
                    name = this.displayName
                    postLog = CallLog(
                        callerId = this.sender.userId,
                        callerName = this.sender.userName,
                        receiverId = this.receiver.userId,
                        receiverName = this.receiver.userName,
                        logType = CallLogType.CALL_NOTIFICATION_RECEIVED)
                    // Posted before the user answers, so a receipt is logged even if the call is
                    // later missed or rejected.
                    postCallLog(postLog, authToken)
                }
            }
        }

        when (callType) {
            // incoming call
            2 -> {
                isInComing = true
                layoutOutgoing.gone()
                layoutInComing.show()
                rippleAccept.startRippleAnimation()
                rippleReject.startRippleAnimation()
                // Starts the 30000 ms countdown; if no button is pressed while the screen stays in
                // front, mCallRunnable fires.
                notResponding(MAX_WAIT_IN_COMING)
            }
            // outgoing call
            1 -> {
                layoutOutgoing.show()
                layoutInComing.gone()
                rippleCancel.startRippleAnimation()
                isInComing = false
                // Clearing first keeps only one auto-join pending.
                mAutoJoinHandler.removeCallbacks(mAutoJoinRunnable)
                mAutoJoinHandler.postDelayed(mAutoJoinRunnable, MAX_WAIT_OUT_GOING)
            }
        }

        tvCallingMessage.text = name
        rippleLogo.startRippleAnimation()

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = true
        // Hardware volume keys adjust the voice-call stream while this screen is shown.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        // isInComing was set by the when above, so the manager gets the flag that matches the
        // shown layout.
        mediaPlayerManager = MediaPlayerManager.getInstance(this, isInComing)
        mediaPlayerManager.playMedia()

        val serverURL = URL("https://meet.example")
        val defaultOptions = JitsiMeetConferenceOptions.Builder()
            .setServerURL(serverURL)
            .setWelcomePageEnabled(false)
            .build()
        // Sets the server and turns off the welcome page for conferences launched later, such as
        // from joinVideoCall.
        JitsiMeet.setDefaultConferenceOptions(defaultOptions)
    }

    /**
     * A new intent delivered to this running screen does not load a new session; its extras only
     * restart the missed-call timer.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.run {
            val data = this.extras
            if (data != null) {
                parseIntentBundle(data)
            }
        }
    }

    private fun parseIntentBundle(bundle: Bundle) {
        // Only restarts the missed-call timeout; the bundle is not read
        mCallHandler.removeCallbacks(mCallRunnable)
        mCallHandler.postDelayed(mCallRunnable, MAX_WAIT_IN_COMING)
    }

    private fun notResponding(timeInMillis: Long) {
        // removeCallbacks first keeps a single pending timeout, so a second call restarts the
        // countdown instead of adding another.
        mCallHandler.removeCallbacks(mCallRunnable)
        mCallHandler.postDelayed(mCallRunnable, timeInMillis)
    }

    /**
     * Accept: stops ringing and clears the notification before joining; postLog becomes a
     * responded, received entry and is posted a second time.
     */
    fun btnAcceptCallOnClick(view: View) {
        mediaPlayerManager.stopMedia()
        clearNotifications(notificationId)
        session?.let {
            joinVideoCall(roomId, it)
        }
        postLog.isReceived = true
        postLog.logType = CallLogType.CALL_NOTIFICATION_RESPONDED
        postLog.callAction = CallAction.RECEIVED
        postCallLog(postLog, authToken)
        finish()
    }

    fun btnRejectCallOnClick(view: View) {
        // This block, log included, is skipped when no session came with the intent; the flag
        // reset and finish still run.
        session?.run {
            this.callAction = "CALL_REJECT"
            sendCallAction(this, authToken)
            postLog.isReceived = false
            postLog.logType = CallLogType.CALL_NOTIFICATION_RESPONDED
            postLog.callAction = CallAction.REJECTED
            postCallLog(postLog, authToken)
        }
        IS_VIDEO_CALL_RUNNING = false
        mediaPlayerManager.stopMedia()
        clearNotifications(notificationId)
        finish()
    }

    /**
     * Cancel, from the outgoing layout: sends CALL_END and logs a rejected action while logType
     * stays CALL_NOTIFICATION_RECEIVED.
     */
    fun btnCancelCallOnClick(view: View) {
        session?.run {
            this.callAction = "CALL_END"
            sendCallAction(this)
            postLog.logType = CallLogType.CALL_NOTIFICATION_RECEIVED
            postLog.callAction = CallAction.REJECTED
            postCallLog(postLog, authToken)
        }
        IS_VIDEO_CALL_RUNNING = false
        mediaPlayerManager.stopMedia()
        clearNotifications(notificationId)
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Pending timers are dropped when the screen leaves the foreground, so neither the
        // missed-call nor the auto-join action fires in the background.
        mCallHandler.removeCallbacks(mCallRunnable)
        mAutoJoinHandler.removeCallbacks(mAutoJoinRunnable)
        mediaPlayerManager.pauseMedia()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayerManager.resumeMedia()
    }

    /**
     * Stops the ripple animations and releases the media manager, so mediaPlayerManager must not
     * be used after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        IS_VIDEO_CALL_RUNNING = false
        rippleLogo.stopRippleAnimation()
        rippleAccept.stopRippleAnimation()
        rippleReject.stopRippleAnimation()
        mediaPlayerManager.stopMedia()
        mediaPlayerManager.release()
    }

    companion object {
        /**
         * Extras key under which callers put the Parcelable CallSession.
         */
        const val EXTRAS_CALL_SESSION = "CallSession"
    }
}
