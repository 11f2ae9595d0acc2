/*
 * Adapter for the older ViewPager that serves fragments added through addFragment and keeps a
 * title and an icon at the same index as each page. Pages can be appended or inserted at a
 * position, and getPageTitle reads from the parallel title list. When the multi-pager constructor
 * is given true, getPageWidth makes each page 85% of the pager width, so part of the next page
 * shows.
 */
package com.lorvolia.base.ui

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ViewPagerAdapter constructor(
    manager: FragmentManager,
    private var context: Context? = null

) : FragmentStatePagerAdapter(manager) {

    private var isMultiPager: Boolean = false

    constructor(
        manager: FragmentManager,
        context: Context? = null,
        isMultiPager: Boolean
    ) : this(manager, context) {
        this.isMultiPager = isMultiPager
    }

    private val mFragmentList = arrayListOf<Fragment>()
    private val mFragmentTitles = arrayListOf<String>()
    private val mFragmentIcons = arrayListOf<Int>()

    override fun getItem(position: Int): Fragment = mFragmentList[position]

    override fun getCount(): Int = mFragmentList.size

    fun addFragment(fragment: Fragment, title: String = "", @DrawableRes icon: Int = -1) {
        mFragmentList.add(fragment)
        mFragmentTitles.add(title)
        mFragmentIcons.add(icon)
    }

    /**
     * Inserting at the same index in all three lists keeps them aligned; an index outside 0..size
     * throws IndexOutOfBoundsException from the first add, before any list changes.
     */
    fun addFragment(index: Int, fragment: Fragment, title: String = "", @DrawableRes icon: Int = -1) {
        mFragmentList.add(index, fragment)
        mFragmentTitles.add(index, title)
        mFragmentIcons.add(index, icon)
    }

    fun clear() {
        mFragmentList.clear()
        mFragmentTitles.clear()
        mFragmentIcons.clear()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return mFragmentTitles[position]
    }

    override fun getPageWidth(position: Int): Float {
        return when {
            isMultiPager -> 0.85f
            else -> super.getPageWidth(position)
        }
    }
}
