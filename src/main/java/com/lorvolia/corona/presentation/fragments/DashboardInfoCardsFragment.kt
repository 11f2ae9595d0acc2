/*
 * Shows a heading and a list of dashboard info cards whose layout, card set and look come from XML
 * attributes on the fragment tag. onInflate reads the FragmentCardView attributes into fields, and
 * onViewCreated later uses them to set the heading, pick one of three fixed card lists and attach
 * a layout manager and adapter. A card click first goes to the callback from
 * setOnCardClickListener, then may open an activity chosen by the card type.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.lorvolia.base.utils.extensions.start
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.presentation.activities.ArticlesListActivity
import com.lorvolia.corona.presentation.activities.HealthCardActivity
import com.lorvolia.corona.presentation.activities.PassengerInformationActivity
import com.lorvolia.corona.presentation.activities.TravelHistoryActivity
import com.lorvolia.corona.presentation.adapters.DashboardCardsAdapter
import kotlinx.android.synthetic.main.fragment_dashboard_info_cards.*

class DashboardInfoCardsFragment : BaseFragment() {

  // Called before the built-in navigation for every clicked card, so it cannot prevent that
  // navigation.
  private var mCallback: ((Information) -> Unit)? = null

  private var mOrientation = RecyclerView.HORIZONTAL
  private var mSpanCount = 1
  private var mCards = 0
  // Built while the fragment has no context yet, and replaced in onInflate only when layoutType is
  // 0, 1 or 2.
  private var mLayoutManager: RecyclerView.LayoutManager =
    LinearLayoutManager(context, mOrientation, false)
  // Passed to the adapter as -1 unless itemWidth is set; a dimension is converted to pixels and
  // truncated to Int.
  private var mItemWidth = -1
  private var headingText = ""
  private var headingTextColor = Color.WHITE
  private var showBottomSheet = false

  override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
    super.onInflate(context, attrs, savedInstanceState)

    // Attributes are read only here, so a fragment created in code keeps every default above.
    val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FragmentCardView)

    // -1 keeps the default layout manager when no layout type is given
    var layoutManagerType = -1
    typedArray.apply {
      // Only value 1 switches to vertical; any other value keeps horizontal.
      if (hasValue(R.styleable.FragmentCardView_orientation)
        && getInt(R.styleable.FragmentCardView_orientation, 0) == 1
      ) {
        mOrientation = RecyclerView.VERTICAL
      }

      if (hasValue(R.styleable.FragmentCardView_spanCount)) {
        mSpanCount = getInt(R.styleable.FragmentCardView_spanCount, 1)
      }

      if (hasValue(R.styleable.FragmentCardView_cards)) {
        mCards = getInt(R.styleable.FragmentCardView_cards, 0)
      }

      if (hasValue(R.styleable.FragmentCardView_headingText)) {
        headingText = getString(R.styleable.FragmentCardView_headingText) ?: ""
      }

      if (hasValue(R.styleable.FragmentCardView_headingTextColor)) {
        headingTextColor =
          getInt(R.styleable.FragmentCardView_headingTextColor, Color.WHITE)

      }

      if (hasValue(R.styleable.FragmentCardView_layoutType)) {
        layoutManagerType = getInt(R.styleable.FragmentCardView_layoutType, 0)
      }

      // Orientation and span count are read first because each manager is built from them.
      // GridLayoutManager takes no orientation here, and a value outside 0 to 2 keeps the default
      // manager.
      when (layoutManagerType) {
        0 -> mLayoutManager = LinearLayoutManager(context, mOrientation, false)
        1 -> mLayoutManager = GridLayoutManager(context, mSpanCount)
        2 -> mLayoutManager =
          StaggeredGridLayoutManager(mSpanCount, mOrientation)
      }

      if (hasValue(R.styleable.FragmentCardView_itemWidth)) {
        mItemWidth = getDimension(R.styleable.FragmentCardView_itemWidth, -1f).toInt()
      }

      showBottomSheet = getBoolean(R.styleable.FragmentCardView_showBottomSheet, false)
    }

    // No attribute may be read from the TypedArray after it is recycled.
    typedArray.recycle()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_dashboard_info_cards, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    if (headingText.isNotEmpty()) {
      tvHeading.text = headingText
    }
    // Color.WHITE is the int -1, so a white color, whether default or explicit, leaves the view's
    // own text color in place.
    if (headingTextColor != -1) {
      tvHeading.setTextColor(headingTextColor)
    }

    val items = ArrayList<Information>()

    // A value of 0 gives seven general cards starting with HealthCard, 1 gives the two travel
    // cards, 2 gives the general list without HealthCard and Guidelines; any other value leaves
    // the list empty.
    when (mCards) {
      0 -> {
        items.add(Information.HealthCard)
        items.add(Information.Press)
        items.add(Information.Symptoms)
        items.add(Information.Preventions)
        items.add(Information.Treatments)
        items.add(Information.Guidelines)
        items.add(Information.FAQs)
      }
      1 -> {
        items.add(Information.TravelingDubai)
        items.add(Information.TravelHistory)
      }
      2 -> {
        items.add(Information.Press)
        items.add(Information.Symptoms)
        items.add(Information.Preventions)
        items.add(Information.Treatments)
        items.add(Information.FAQs)
      }
    }

    val adapter = DashboardCardsAdapter(mItemWidth) { _, card ->
      mCallback?.invoke(card)
      // Only these four card types open a screen; every other card does nothing beyond the
      // callback.
      when (card) {
        is Information.HealthCard -> start(HealthCardActivity::class, context)
        is Information.Press -> {
          // Opening press releases clears the unread badge both in the live value observers watch
          // and in the stored preference.
          AppController.getInstance().newPressReleaseNotification.postValue(false)
          AppController.getInstance().setPref("ReleaseNotificationsBadge", false)
          start(ArticlesListActivity::class, context)
        }
        is Information.TravelingDubai -> start(PassengerInformationActivity::class, context)
        is Information.TravelHistory -> start(TravelHistoryActivity::class, context)
        else -> {}
      }
    }
    adapter.setItems(items)

    recyclerView.layoutManager = mLayoutManager
    recyclerView.adapter = adapter
  }

  // Replaces any earlier listener, since only one is kept.
  fun setOnCardClickListener(mCallback: (Information) -> Unit) {
    this.mCallback = mCallback
  }
}
