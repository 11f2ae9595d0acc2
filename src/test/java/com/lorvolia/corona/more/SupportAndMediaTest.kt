/*
 * Drives the support form, the privacy policy web view and the video player in Robolectric, each
 * reached as a user reaches it. A click on the calling screen records an intent, and opened()
 * rebuilds that same intent into the next activity. StubBackend answers the network calls, and a
 * test reads how many requests it has served on a path before and after an action, so exactly one
 * new request can be proved. Toasts, field errors and isFinishing are the results checked after
 * each step.
 */
package com.lorvolia.corona.more

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.SignUpActivity
import com.lorvolia.corona.presentation.activities.SupportFormActivity
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.lorvolia.corona.presentation.activities.WebViewActivity
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** The support form, the web view and the video player, opened from the screens that open them. */
@RunWith(RobolectricTestRunner::class)
class SupportAndMediaTest {
    /**
     * A getter, so every use reads AppController.instance at that moment instead of keeping the
     * value from when the test object was made.
     */
    private val app get() = AppController.instance

    /**
     * Takes the next activity the application was asked to start and checks its class. It then
     * builds the activity from that very intent so its extras reach onCreate. A missing or
     * different screen fails the test here.
     */
    private fun <T : Activity> opened(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The sign-up screen, before any account exists. */
    private fun signUp(): SignUpActivity {
        // The flag is set before setup() so that the sign-up screen is already past that check
        // while it is being created.
        StubBackend.start()
        AppController.isSafetynetPassed = true
        return Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
    }

    /**
     * setText changes the text without key events, but text-change listeners on the field still
     * run.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun havingTroubleBeforeSigningUpSendsASupportTicket() {
        signUp().findViewById<View>(R.id.tvHavingTrouble).performClick()
        val form = opened(SupportFormActivity::class.java)
        form.type(R.id.etFullName, "Omar Saleh")
        form.type(R.id.etPhone, "+971501234567")
        form.type(R.id.etMessage, "The verification code never arrives")
        // Read before the tap, so the later check counts only this submission, whatever was served
        // earlier.
        val before = StubBackend.served("POST", "auth/mobile-ticket")
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // The ticket is sent asynchronously, so the toast is read only after the form has
        // finished.
        waitUntil { form.isFinishing }
        assertEquals(app.getString(R.string.msg_query_submitted), ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, StubBackend.served("POST", "auth/mobile-ticket"))
    }

    @Test
    fun aTicketNeedsAMessageAndAFailedRequestSaysWhy() {
        StubBackend.start()
        val form = Robolectric.buildActivity(SupportFormActivity::class.java).setup().get()
        form.type(R.id.etFullName, "Omar Saleh")
        form.type(R.id.etPhone, "+971501234567")
        // With the message still empty, this tap only marks the message field with an error and
        // sends nothing.
        form.findViewById<View>(R.id.btnSubmit).performClick()
        assertNotNull(form.findViewById<EditText>(R.id.etMessage).error)

        form.type(R.id.etMessage, "The verification code never arrives")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // a second tap passes after a second
        // The backend address is kept and restored in finally, so later tests use the stub again
        // even if the wait below fails.
        val server = System.getProperty("stub.backend")
        System.setProperty("stub.backend", "http://127.0.0.1:9") // nothing listens there
        try {
            form.findViewById<View>(R.id.btnSubmit).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.err_no_internet) }
        } finally {
            System.setProperty("stub.backend", server)
        }
        // A failed request toasts the no-internet text but leaves the form open, so the filled
        // fields remain for another try.
        assertFalse(form.isFinishing)
    }

    @Test
    fun thePrivacyPolicyOpensInTheWebView() {
        val screen = signUp()
        val label = app.getString(R.string.lbl_privacy_policy)
        val found = ArrayList<View>()
        // findViewsWithText matches any view whose text contains the label, ignoring case, so the
        // filter below picks the view whose text is exactly the label.
        screen.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == label }.performClick()
        val web = opened(WebViewActivity::class.java)
        // The shadow records the last address given to loadUrl, which must be the string resource
        // for the policy.
        assertEquals(app.getString(R.string.url_privacy_policy), shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun aVideoPlaysFromItsAddressAndAnUnplayableOneCloses() {
        val url = "https://c19.example:3000/api/app-assets/image/wash-hands.mp4"
        // play() takes the application context and the address, and the started intent is read
        // back by opened().
        VideoPlayerActivity.play(app, url)
        val player = opened(VideoPlayerActivity::class.java)
        // The shadow records the URI handed to the VideoView and the state set by start().
        val video = shadowOf(player.findViewById<VideoView>(R.id.videoView))
        assertEquals(url, video.videoURIString)
        // The shadow never prepares or fails a video by itself, so the activity's listeners are
        // called by hand with a null player.
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // An error callback makes the player toast the video error and finish, whatever error
        // codes are passed.
        video.onErrorListener.onError(null, 1, 0)
        assertEquals(app.getString(R.string.msg_video_error), ShadowToast.getTextOfLatestToast())
        assertTrue(player.isFinishing)
    }
}
