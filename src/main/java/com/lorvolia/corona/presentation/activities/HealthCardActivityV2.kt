package com.lorvolia.corona.presentation.activities

import androidx.fragment.app.Fragment
import com.lorvolia.corona.domain.models.UserHealthCard

/**
 * The profile tab's health cards: the same screen as HealthCardActivity, with the fuller
 * UpdatedHealthCardFragment on each page (traveller rows, swab test, date of birth).
 */
class HealthCardActivityV2 : HealthCardActivity() {

    /**
     * Only the page fragment differs; loading, the empty state and paging come from
     * HealthCardActivity.
     */
    override fun newPage(card: UserHealthCard): Fragment = UpdatedHealthCardFragment.newInstance(card)
}
