/*
 * Starts the older screens directly with Robolectric: DashboardActivity, SettingsActivity,
 * StatisticsActivity and FilterActivity. Each is checked at its own job. The dashboard shows both
 * statistics pagers and opens a topic, settings and shopping onboarding. Settings shows or hides
 * the wristband by remote config and logs out. Statistics lists seven emirates, and the filter
 * returns and resets its choices. Navigation is checked through the application shadow's started
 * intents. remoteConfig is reset to its default after each test.
 */
package com.lorvolia.corona.more

import android.app.Activity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.domain.models.AppConfig
import com.lorvolia.base.domain.models.RemoteConfig
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.presentation.activities.DashboardActivity
import com.lorvolia.corona.presentation.activities.FilterActivity
import com.lorvolia.corona.presentation.activities.InformationActivity
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.presentation.activities.SettingsActivity
import com.lorvolia.corona.presentation.activities.StatisticsActivity
import com.lorvolia.corona.presentation.fragments.InformationBottomSheetFragment
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.waitUntil
import com.lorvolia.permit.shopping.presentation.activities.ShoppingRequestOnBoardingActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The earlier screens, each started directly as its manifest entry allows, doing its job. */
@RunWith(RobolectricTestRunner::class)
class EarlierScreensTest {
    private val app get() = AppController.instance

    /**
     * Takes the next intent started on the application and asserts its class. It then builds and
     * sets up that activity from the intent, so the screen receives the extras it would really
     * get.
     */
    private fun <T : Activity> opened(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * findViewsWithText matches substrings and ignores case, so the first view whose text is
     * exactly equal is picked. It is clicked and the looper drained. No exact match throws, and a
     * match that is not a TextView fails the cast.
     */
    private fun Activity.tapText(text: String) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.first { (it as TextView).text.toString() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }

    @After
    fun defaultRemoteConfig() {
        BaseAppController.remoteConfig = RemoteConfig()
    }

    @Test
    fun theDashboardShowsBothStatisticsAndOpensTopicsSettingsAndThePermits() {
        SignedIn.user()
        // With the shopping module up, the permit card exists to be tapped later.
        BaseAppController.remoteConfig = RemoteConfig(appConfig = AppConfig(mdlStatusShoppingPermit = "up"))
        // visible attaches the window so views are laid out, which
        // findViewHolderForAdapterPosition needs.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().visible().get()
        waitUntil {
            dashboard.findViewById<ViewPager2>(R.id.worldTodayViewPager).adapter?.itemCount == 2 &&
                dashboard.findViewById<ViewPager2>(R.id.dubaiTodayViewPager).adapter?.itemCount == 2
        }
        val cards = dashboard.supportFragmentManager.findFragmentById(R.id.fragInfoCards)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        // The scroll needs a short idle before the holder at position 2 is bound and can be
        // clicked.
        cards.scrollToPosition(2) // health card, press releases, symptoms
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        cards.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val topics = opened(InformationActivity::class.java)
        // InformationActivity shows the chosen topic in exactly one bottom sheet, whose title must
        // be the symptoms label.
        val sheet = topics.supportFragmentManager.fragments.filterIsInstance<InformationBottomSheetFragment>().single()
        assertEquals(app.getString(R.string.lbl_symptoms), sheet.requireView().findViewById<TextView>(R.id.tvTitle).text)

        shadowOf(dashboard).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        dashboard.findViewById<View>(R.id.fabPermitOptions).performClick()
        dashboard.findViewById<View>(R.id.cardShoppingPermit).performClick() // signs up on the shopping server first
        // The shopping sign-up runs before onboarding starts, so the test waits until an activity
        // is queued.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ShoppingRequestOnBoardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsShowTheWristbandUnlessItsServerIsDownAndLogOut() {
        SignedIn.user()
        BaseAppController.remoteConfig = RemoteConfig(appConfig = AppConfig(mdlStatusBle = "up"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layoutBLE).visibility)
        assertTrue(settings.shows("7.5-gms"))
        // Logging out opens LandingActivity and ends the session.
        settings.tapText(app.getString(R.string.lbl_logout))
        assertEquals(LandingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertFalse(app.isSessionActive())

        // With its server marked down, a new settings screen hides the wristband row.
        BaseAppController.remoteConfig = RemoteConfig(appConfig = AppConfig(mdlStatusBle = "down"))
        val withoutBand = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, withoutBand.findViewById<View>(R.id.layoutBLE).visibility)
    }

    @Test
    fun statisticsListTheSevenEmirates() {
        val statistics = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        assertTrue(statistics.shows(R.string.lbl_abu_dhabi))
        // One row for each of the seven emirates.
        assertEquals(7, statistics.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
    }

    @Test
    fun theFilterReturnsTheChosenFiltersAndResetClearsThem() {
        val filter = Robolectric.buildActivity(FilterActivity::class.java).setup().get()
        val language = filter.findViewById<AutoCompleteTextView>(R.id.acLanguage)
        language.setText("العر") // typed, so the list holds only "العربية"
        waitUntil { language.adapter.count == 1 }
        // Calls the listener directly, as tapping the single remaining suggestion would, which
        // selects the code "ar".
        language.onItemClickListener.onItemClick(null, language, 0, 0L)
        filter.findViewById<View>(R.id.etSince).performClick()
        ShadowLooper.idleMainLooper()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(2) // last 7 days
        filter.findViewById<View>(R.id.chipPriorityHigh).performClick()
        filter.tapText(app.getString(R.string.lbl_apply))
        val result = shadowOf(filter).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        assertEquals("ar", result.getStringExtra("Language"))
        // High priority maps to the first entry of the priority values array.
        assertEquals(app.resources.getStringArray(R.array.array_priority_values)[0], result.getStringExtra("Priority"))
        // The expected date is a week before today, in dd/MM/yyyy form.
        val weekAgo = Calendar.getInstance().apply { add(Calendar.DATE, -7) }.time
        assertEquals(DateUtils.format(weekAgo, "dd/MM/yyyy"), result.getStringExtra("Since"))

        // Reset followed by apply returns an intent with none of the three extras set.
        filter.tapText(app.getString(R.string.lbl_reset))
        filter.tapText(app.getString(R.string.lbl_apply))
        listOf("Language", "Priority", "Since").forEach { assertNull(shadowOf(filter).resultIntent.getStringExtra(it)) }
    }
}
