/*
 * Drives the article screens against the stub backend with a signed-in user: press releases opened
 * from the guidelines tab, global updates on the older dashboard, and the detail screen opened by
 * id and type. Each started screen is taken from its starter's queue with opened. Results between
 * screens are handed back by hand. waitUntil pumps the main looper until the server's answers
 * reach the views.
 */
package com.lorvolia.corona.content

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.R
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.lorvolia.corona.presentation.activities.ArticlesListActivity
import com.lorvolia.corona.presentation.activities.DashboardActivity
import com.lorvolia.corona.presentation.activities.FilterActivity
import com.lorvolia.corona.presentation.activities.UserDashboardActivity
import com.lorvolia.corona.testing.SignedIn
import com.lorvolia.corona.testing.opened
import com.lorvolia.corona.testing.shows
import com.lorvolia.corona.testing.tap
import com.lorvolia.corona.testing.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.lorvolia.corona.presentation.adapters.ArticlesAdapter
import com.lorvolia.corona.presentation.adapters.viewholders.ArticleViewHolder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {

    /** Picks the filters on FilterActivity, opened from the list's menu, and hands its answer back. */
    private fun filter(list: ArticlesListActivity, language: Int?, since: Int?) {
        // Peeking leaves the started intent in the queue, so opened below can still take it, while
        // asked keeps the request that receiveResult must name.
        shadowOf(list).clickMenuItem(R.id.action_filter)
        val asked = shadowOf(list).peekNextStartedActivityForResult()
        val screen = opened<FilterActivity>(list)
        // The language is chosen by calling the field's item listener with a list position instead
        // of typing, and a null language skips this step.
        language?.let { screen.findViewById<AutoCompleteTextView>(R.id.acLanguage).onItemClickListener.onItemClick(null, null, it, 0) }
        since?.let {
            screen.findViewById<View>(R.id.etSince).performClick()
            ShadowLooper.idleMainLooper()
            // The dates dialog is shown through the looper after the click, so the idle must come
            // first; since is the position of the row picked in its list.
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(it)
        }
        screen.tap(screen.getString(R.string.lbl_apply))
        // Robolectric routes no results between activities, so the filter screen's result intent
        // is delivered to the list with RESULT_OK here.
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).resultIntent)
    }

    @Test
    fun pressReleasesOpenFromTheGuidelinesTabAndFollowTheFilters() {
        SignedIn.user()
        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navigation_guidelines
        waitUntil { dashboard.shows(R.string.lbl_press) }
        dashboard.tap(dashboard.getString(R.string.lbl_press))
        val list = opened<ArticlesListActivity>(dashboard)
        waitUntil { list.shows("Vaccination centres extend hours") && list.shows("Prevention") }
        // A row recycled from an article without a banner shows the image banner of the next one.
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        val row = rows.findViewHolderForAdapterPosition(0) as ArticleViewHolder
        val release = (rows.adapter as ArticlesAdapter).getItems()[0]
        // Binding the copy first puts the holder in its no-banner state, so the assertion only
        // passes if the second bind turns the banner back on.
        row.bind(release.copy(bannerUrl = null))
        row.bind(release)
        assertTrue(row.itemView.findViewById<View>(R.id.ivBanner).isShown)
        // "Masks remain mandatory" has a video banner: it plays when the banner is tapped, not when the row shows.
        assertNull(shadowOf(list).peekNextStartedActivity())
        // The null peek shows that nothing started while the rows were bound, so the banner click
        // below is the first start that nextStartedActivity reads.
        list.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(1)!!
            .itemView.findViewById<View>(R.id.ivBanner).performClick()
        assertEquals(ApiManger.BASE_URL_ASSETS + "press-masks.mp4", shadowOf(list).nextStartedActivity.getStringExtra("VideoUrl"))
        list.tap("Vaccination centres extend hours")
        val detail = opened<ArticleDetailActivity>(list)
        waitUntil { detail.shows("Centres now open 8 am to 10 pm.") }

        // Language position 1 switches the list to the releases titled in Arabic, which the wait
        // looks for.
        filter(list, language = 1, since = null)
        waitUntil { list.shows("مراكز التطعيم تمدد ساعاتها") }
        // "Last 30 days": the seeded releases are older, so none is left.
        filter(list, language = null, since = 3)
        // The empty view being shown is the only check that the filtered list is left with no
        // rows.
        waitUntil { list.findViewById<View>(R.id.tvEmpty).isShown }
    }

    @Test
    fun globalUpdatesShowOnTheDashboardAndOpenInFull() {
        SignedIn.user()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitUntil { dashboard.shows("Travel rules eased") }
        dashboard.tap("Travel rules eased")
        val detail = opened<ArticleDetailActivity>(dashboard)
        assertTrue(detail.shows("Vaccinated travellers need no quarantine."))
    }

    /** A notification names the item by id and type; an id the server does not know gives a message. */
    @Test
    fun detailFetchesTheItemByItsType() {
        SignedIn.user()
        // Builds the detail screen the way a notification starts it, with only the ArticleId and
        // ArticleType extras.
        fun open(id: String, type: String) = Robolectric.buildActivity(ArticleDetailActivity::class.java,
            Intent().putExtras(Bundle().apply { putString("ArticleId", id); putString("ArticleType", type) })
        ).setup().get()
        val update = open("update-2", "GLOBAL_UPDATE")
        waitUntil { update.shows("New variant watched") }
        val announcement = open("announcement-1", "ANNOUNCEMENTS")
        waitUntil { announcement.shows("Free tests on Friday and Saturday.") }
        val missing = open("press-9", "PRESS_RELEASE")
        // The unknown press id gives a toast instead of content, so the wait is for any toast and
        // its text is compared afterwards.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(missing.getString(R.string.err_went_wrong), ShadowToast.getTextOfLatestToast())
        // Even after the failed fetch, the screen's result code is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(missing).resultCode)
    }
}
