package com.lorvolia.corona.dashboard

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.presentation.activities.SplashActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.StubBackend
import com.lorvolia.corona.testing.waitUntil
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The dashboard as a start opens it for the stored session: the splash fetches the remote config
 * (what the console published, else the XML defaults) and the user, then Get Started runs
 * moveToDestination.
 */
fun openDashboard(): UserDashboardActivity = startDashboard().get()

/** The dashboard that openDashboard opens, with its lifecycle, for a test that leaves it and comes back. */
fun startDashboard(): ActivityController<UserDashboardActivity> {
    // The splash must fetch the remote config and the user before Get Started appears.
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val getStarted = splash.findViewById<View>(R.id.btnGetStarted)
    waitUntil { getStarted.isShown }
    getStarted.performClick()
    // The dashboard is built from the very intent the splash started, so it gets the same extras.
    return Robolectric.buildActivity(UserDashboardActivity::class.java, splash.opened<UserDashboardActivity>()).setup()
}


/**
 * The screen T that this activity started (waiting for one that a request starts); other starts
 * before it, such as the system's permission prompt, are passed over.
 */
inline fun <reified T : Activity> Activity.opened(): Intent {
    var found: Intent? = null
    waitUntil {
        // Intents that are not for T are consumed and dropped; when the queue is empty the loop
        // breaks and waitUntil tries again later.
        while (found == null) {
            val next = shadowOf(this).nextStartedActivity ?: break
            if (next.component?.className == T::class.java.name) found = next
        }
        found != null
    }
    return found!!
}

/** Lays the list out and taps one row, as a finger would. */
fun RecyclerView.clickItem(position: Int) {
    // Measuring with spec 0 (unspecified) and then laying out at 1080x4000 px creates the row
    // views; before layout the lookup below finds no holder.
    measure(0, 0)
    layout(0, 0, 1080, 4000)
    // This fails when the row at `position` falls outside the 4000 px laid out above.
    findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
