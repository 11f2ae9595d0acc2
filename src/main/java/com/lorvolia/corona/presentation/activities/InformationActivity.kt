/*
 * Hosts a fragment of information cards and opens one of five bottom sheets: symptoms,
 * preventions, treatments, guidelines and FAQs. A sheet opens either when a card is tapped or at
 * launch, chosen by the CardType extra. Each sheet is created once along with the activity and is
 * given an index from 0 to 4, the same index the extra uses. The card fragment reports taps as
 * Information values, and show maps each value to its sheet.
 */
package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.presentation.fragments.DashboardInfoCardsFragment
import com.lorvolia.corona.presentation.fragments.InformationBottomSheetFragment

class InformationActivity : AppBaseActivity() {

    private lateinit var fragDashboardInfoCards: DashboardInfoCardsFragment

    /**
     * The sheets are built when the activity object is constructed, before onCreate runs. The
     * argument picks the content, and these same numbers are the CardType codes handled below.
     */
    private val symptomsBottomSheet = InformationBottomSheetFragment.newInstance(0)
    private val preventionsBottomSheet = InformationBottomSheetFragment.newInstance(1)
    private val treatmentsBottomSheet = InformationBottomSheetFragment.newInstance(2)
    private val guidelinesBottomSheet = InformationBottomSheetFragment.newInstance(3)
    private val faqsBottomSheet = InformationBottomSheetFragment.newInstance(4)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)

        // Toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // The layout must contain a DashboardInfoCardsFragment with the id fragInfoCards, or this
        // cast fails.
        fragDashboardInfoCards = supportFragmentManager.findFragmentById(R.id.fragInfoCards) as DashboardInfoCardsFragment
        fragDashboardInfoCards.setOnCardClickListener { cardType -> show(cardType) }

        val extra = intent.extras
        if (extra != null) {
            // Bundle.getInt returns 0 when CardType is absent, so extras without that key open the
            // symptoms sheet. Values outside 0 to 4 open nothing.
            when (extra.getInt("CardType")) {
                0 -> {
                    symptomsBottomSheet.show(supportFragmentManager, symptomsBottomSheet.tag)
                }
                1 -> {
                    preventionsBottomSheet.show(supportFragmentManager, preventionsBottomSheet.tag)
                }
                2 -> {
                    treatmentsBottomSheet.show(supportFragmentManager, treatmentsBottomSheet.tag)
                }
                3 -> {
                    guidelinesBottomSheet.show(supportFragmentManager, guidelinesBottomSheet.tag)
                }
                4 -> {
                    faqsBottomSheet.show(supportFragmentManager, faqsBottomSheet.tag)
                }
            }
        }
    }

    /**
     * Any Information type without a sheet falls to the empty else branch and is ignored.
     */
    private fun show(type: Information) {
        when(type) {
            is Information.Symptoms -> {
                symptomsBottomSheet.show(supportFragmentManager, symptomsBottomSheet.tag)
            }
            is Information.Preventions -> {
                preventionsBottomSheet.show(supportFragmentManager, preventionsBottomSheet.tag)
            }
            is Information.Treatments -> {
                treatmentsBottomSheet.show(supportFragmentManager, treatmentsBottomSheet.tag)
            }
            is Information.Guidelines -> {
                guidelinesBottomSheet.show(supportFragmentManager, guidelinesBottomSheet.tag)
            }
            is Information.FAQs -> {
                faqsBottomSheet.show(supportFragmentManager, faqsBottomSheet.tag)
            }
            else -> {}
        }
    }

    /**
     * Up closes the activity directly without setting a result, and the item still goes to the
     * base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
