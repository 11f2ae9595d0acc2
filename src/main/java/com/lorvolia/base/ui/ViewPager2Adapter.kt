/*
 * Serves ViewPager2 pages from a list that addFragment fills in call order. A title and an icon
 * are stored in parallel lists at the same index as each fragment. clear empties all three lists
 * together so those indices stay aligned.
 */
package com.lorvolia.base.ui

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPager2Adapter : FragmentStateAdapter {
    constructor(activity: FragmentActivity) : super(activity)

    /** Pages of a pager inside a fragment: they are kept in its child fragment manager. */
    constructor(fragment: Fragment) : super(fragment)

    private val mFragmentList = arrayListOf<Fragment>()
    private val mFragmentTitles = arrayListOf<String>()
    private val mFragmentIcons = arrayListOf<Int>()

    override fun getItemCount(): Int = mFragmentList.size

    /**
     * Returns the stored instance itself, not a new fragment.
     */
    override fun createFragment(position: Int): Fragment = mFragmentList[position]

    fun addFragment(fragment: Fragment, title: String = "", @DrawableRes icon: Int = -1) {
        mFragmentList.add(fragment)
        mFragmentTitles.add(title)
        mFragmentIcons.add(icon)
    }

    fun clear() {
        mFragmentList.clear()
        mFragmentTitles.clear()
        mFragmentIcons.clear()
    }
}
