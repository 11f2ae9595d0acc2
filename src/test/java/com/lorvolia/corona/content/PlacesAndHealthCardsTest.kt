/*
 * Checks the places list and the health cards against the stub backend for a newly signed-up user.
 * The places test puts a remote config in place before building the dashboard, and the static
 * config is reset to its defaults after each test. The cards are reached from
 * UserDashboardActivity's view-all button and from the older DashboardActivity. The last test
 * swaps in a token that the server does not accept.
 */
package com.lorvolia.corona.content

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.AppConfig
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.DashboardActivity
import com.lorvolia.corona.presentation.activities.HealthCardActivity
import com.lorvolia.corona.presentation.activities.HealthCardActivityV2
import com.lorvolia.corona.presentation.activities.PlacesActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.tap
import com.lorvolia.corona.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlacesAndHealthCardsTest {

    @After
    fun defaultRemoteConfig() {
        // BaseAppController.remoteConfig is static, so without this reset the places status set by
        // one test would carry into the next test in the same process.
        BaseAppController.remoteConfig = RemoteConfig()
    }

    @Test
    fun placesShowTheirStatusAndTheTimeLeftUntilTheyOpen() {
        SignedIn.user()
        BaseAppController.remoteConfig = RemoteConfig(appConfig = AppConfig(mdlStatusPlaces = "up"))
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        dashboard.findViewById<View>(R.id.ivPlaces).performClick()
        val places = opened<PlacesActivity>(dashboard)
        waitUntil { places.shows("Central Market, Deira") && places.shows("Al Quoz Industrial Area 3") }
        val rows = places.findViewById<RecyclerView>(R.id.recyclerView)
        // Reads a text view by the list's child index, so 0 and 1 are the first two attached rows,
        // not adapter positions.
        fun row(i: Int, id: Int) = rows.getChildAt(i).findViewById<TextView>(id).text.toString()
        assertEquals(places.getString(R.string.lbl_closed), row(0, R.id.tvRegionsStatus))
        // The closed place counts a positive number of days until it opens, while the place being
        // cleaned shows "00".
        assertTrue(row(0, R.id.tvDaysCount).toInt() > 0)
        assertEquals(places.getString(R.string.lbl_cleaning), row(1, R.id.tvRegionsStatus))
        assertEquals("00", row(1, R.id.tvDaysCount))
    }

    @Test
    fun healthCardsOpenFromTheProfileTabAndTheEarlierDashboard() {
        // A random seven-digit middle part makes the ID unique to this run on the shared stub
        // server, so finding it on screen ties the card to this user.
        val emiratesId = "784-1985-" + (1_000_000..9_999_999).random() + "-1"
        SignedIn.user(emiratesId = emiratesId)
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        waitUntil { dashboard.findViewById<View>(R.id.btnViewAll).isShown }
        dashboard.findViewById<View>(R.id.btnViewAll).performClick()
        val cards = opened<HealthCardActivityV2>(dashboard)
        // lbl_female appears because SignedIn.user signs up with gender "female".
        waitUntil { cards.shows(emiratesId) && cards.shows(R.string.lbl_female) }

        val earlier = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        earlier.tap(earlier.getString(R.string.lbl_health_card))
        val card = opened<HealthCardActivity>(earlier)
        waitUntil { card.shows(emiratesId) }
    }

    /** A session the server no longer knows: the screen says so and shows no card. */
    @Test
    fun aFailedRequestShowsItsMessage() {
        SignedIn.user()
        // Only the token is replaced and the stored user stays, so the screen still sends its
        // request and gets a session error back.
        AppController.instance.saveUserSession(token = "expired")
        val cards = Robolectric.buildActivity(HealthCardActivity::class.java).setup().get()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(cards.getString(R.string.toast_err_session), ShadowToast.getTextOfLatestToast())
        assertTrue(cards.findViewById<View>(R.id.tvEmpty).isShown)
    }
}
