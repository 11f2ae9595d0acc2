package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.presentation.fragments.GetHelpFragment

/**
 * Hosts GetHelpFragment: the helplines and hospitals, and the inquiry for oneself or the report
 * about someone else. The fragment closes this screen once a query is submitted.
 */
class GetHelpActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.lbl_get_help)

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null)
            // The fragment fills the whole content area, so no layout of its own is set.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, GetHelpFragment.newInstance())
                .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as Back and returns to whichever screen opened this one.
        onBackPressed()
        return true
    }
}
