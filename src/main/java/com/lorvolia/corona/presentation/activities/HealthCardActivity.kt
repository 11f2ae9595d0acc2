/*
 * Observes the view model's health-card resource and rebuilds the pager on each answer that is not
 * a loading state. Each card becomes one page from newPage, which subclasses override to choose
 * the fragment. The request goes out after the observer is attached, with the current user's id or
 * an empty string.
 */
package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.UserHealthCard
import com.lorvolia.corona.presentation.viewmodels.UserViewModel
import kotlinx.android.synthetic.main.activity_health_card.*

/**
 * Fetches the signed-in user's health cards and pages through them, one HealthCardFragment each.
 */
open class HealthCardActivity : AppBaseActivity() {
    private val userViewModel: UserViewModel by viewModels()

    // This is the only hook for subclasses; HealthCardActivityV2 returns a different fragment
    // here.
    protected open fun newPage(card: UserHealthCard): Fragment = HealthCardFragment.newInstance(card)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_card)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.lbl_health_cards)

        userViewModel.resourceHealthCards.observe(this, Observer { resource ->
            if (resource.status == Resource.Status.LOADING) {
                progressBar.show()
                return@Observer
            }
            progressBar.gone()
            // A failed answer has no cards, so the pager is reset to an empty adapter.
            val cards = resource.data?.healthCards ?: arrayListOf()
            // A fresh adapter on every answer replaces earlier pages instead of adding to them.
            val adapter = ViewPager2Adapter(this)
            cards.forEach { adapter.addFragment(newPage(it)) }
            viewPager.adapter = adapter
            // Any status but SUCCESS, EMPTY included, shows an error toast, even when cards came
            // with it.
            if (resource.status != Resource.Status.SUCCESS) showErrorToast(resource)
            if (cards.isEmpty()) tvEmpty.show() else tvEmpty.gone()
        })
        userViewModel.getHealthCards(AppController.instance.currentUser?.id ?: "")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
