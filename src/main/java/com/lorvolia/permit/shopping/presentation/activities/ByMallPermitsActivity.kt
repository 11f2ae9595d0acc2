/*
 * Shows the user's permits in two swipeable tabs, upcoming and past, under a toolbar with an up
 * button. onCreate builds a ViewPagerAdapter holding two PermitsListFragment instances that differ
 * only by a boolean flag, attaches the adapter to the pager, and then binds the TabLayout to that
 * pager so the tabs follow the adapter's pages. The up button closes the screen.
 * btnRequestPermitOnClick replaces this screen with the mall list.
 */
package com.lorvolia.permit.shopping.presentation.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.ViewPagerAdapter
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingPermitAppBaseActivity
import com.lorvolia.permit.shopping.presentation.fragments.PermitsListFragment
import com.google.android.material.tabs.TabLayout

class ByMallPermitsActivity: ShoppingPermitAppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permits_by_mall)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_permits)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // ViewPager and TabLayout
        val viewPagerAdapter = ViewPagerAdapter(
            supportFragmentManager,
            this
        )
        // Insertion order sets tab order: the true instance becomes the first tab, labelled
        // Upcoming, and the false instance becomes the second, labelled Past.
        viewPagerAdapter.addFragment(PermitsListFragment.newInstance(true), "Upcoming")
        viewPagerAdapter.addFragment(PermitsListFragment.newInstance(false), "Past")

        findViewById<ViewPager>(R.id.viewPagerPermits).adapter = viewPagerAdapter

        // Turns off nested scrolling on the pager, so its scroll events are not passed up to an
        // enclosing scrolling parent.
        ViewCompat.setNestedScrollingEnabled(findViewById<ViewPager>(R.id.viewPagerPermits), false)

        // Tabs(with title) ViewPager
        findViewById<TabLayout>(R.id.tabsLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPagerPermits))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is the toolbar's up arrow and ends the screen. The call still falls through to
        // super, so any other item gets the default handling.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun btnRequestPermitOnClick(view: View) {
        val homeIntent = Intent(this, MallsListActivity::class.java)
        // the request's result goes back to the screen that opened this one
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(homeIntent)
        // Finishing right after startActivity drops this screen from the back stack, so pressing
        // back from the mall list skips it. FLAG_ACTIVITY_FORWARD_RESULT only has an effect if
        // this activity was itself started for a result.
        finish()
    }

}
