/*
 * Shows a seven-day coronavirus summary for the UAE inside a swipeable ViewPager2 and recolours
 * two tab labels to match the selected page. onViewCreated works out a date window, wires the
 * pager and the pull-to-refresh gesture, starts a shimmer placeholder and makes the first fetch.
 * getUAEStats asks StatsRepository for that window and turns each daily record into four ChartData
 * series sorted by sortingValue. setUAETodayStats then stops the shimmer, fills the vaccinated
 * counter and adds a StatsFragmentV2 page to the shared pagerAdapter. Every subscription goes into
 * one CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.base.ui.adapters.ZoomOutPageTransformer
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.setTextContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.data.repos.StatsRepository
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.domain.models.ChartData
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse
import com.lorvolia.corona.utils.start
import com.lorvolia.corona.utils.stop
import com.facebook.shimmer.ShimmerFrameLayout
import io.reactivex.disposables.CompositeDisposable
import lecho.lib.hellocharts.util.ChartUtils
import java.util.Calendar
import java.util.Locale

class UpdatesFragmentV2 : BaseFragment() {

    companion object {
        private const val ARG_UPDATES = "ARG_UPDATES"

        /**
         * Builds the fragment through a Bundle rather than a constructor, so the Article passed in
         * is still in the arguments when the system recreates the fragment.
         */
        fun newInstance(news: Article): UpdatesFragmentV2 {
            val fragment = UpdatesFragmentV2()
            val args = Bundle()
            args.putParcelable(ARG_UPDATES, news)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onViewCreated, before the refresh listener or any fetch can use it. Each successful
     * load appends one page to it, and a refresh empties it.
     */
    private lateinit var pagerAdapter: ViewPager2Adapter
    /**
     * Holds every repository subscription, so onDestroyView can cancel them all in one call before
     * their callbacks reach a view that no longer exists.
     */
    private val disposable = CompositeDisposable()

    /**
     * Both bounds are "yyyy-MM-dd" strings that stay empty until onViewCreated fills them, so
     * getUAEStats must not run before that.
     */
    private var todayDate = ""
    private var sevenDaysBackDate = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_updates_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The calendar uses the device's default time zone, so "today" is the local calendar day.
        // Locale.ENGLISH only keeps the formatted digits ASCII.
        val calendar = Calendar.getInstance(Locale.ENGLISH)
        todayDate = DateUtils.format(calendar.time, "yyyy-MM-dd", Locale.ENGLISH)

        // Subtracting six days rather than seven makes the range include today and cover seven
        // days in all; for example, if today is the 10th, the start day is the 4th.
        calendar.add(Calendar.DAY_OF_MONTH, -6)
        sevenDaysBackDate =
            DateUtils.format(calendar.time, "yyyy-MM-dd", Locale.ENGLISH)

        pagerAdapter = ViewPager2Adapter(this)

        requireView().findViewById<ViewPager2>(R.id.statsViewPager)
            .setPageTransformer(ZoomOutPageTransformer())
        // Turns off nested scrolling for the pager, so its scrolling is not passed up to the
        // enclosing layouts such as the refresh container.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.statsViewPager), false)
        requireView().findViewById<ViewPager2>(R.id.statsViewPager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Skips the recolouring when the fragment has no context, for example while it
                    // is detached and a page change is still delivered.
                    context?.let {
                        // Page 0 highlights the UAE label in black and greys out the worldwide
                        // one. Any other position does the reverse, so this logic assumes at most
                        // two pages.
                        if (position == 0) {
                            requireView().findViewById<TextView>(R.id.lblUae)
                                .setTextColor(ContextCompat.getColor(it, R.color.colorBlack))
                            requireView().findViewById<TextView>(R.id.lblWorlWide)
                                .setTextColor(ContextCompat.getColor(it, R.color.colorGrey100))
                        } else {
                            requireView().findViewById<TextView>(R.id.lblUae)
                                .setTextColor(ContextCompat.getColor(it, R.color.colorGrey100))
                            requireView().findViewById<TextView>(R.id.lblWorlWide)
                                .setTextColor(ContextCompat.getColor(it, R.color.colorBlack))
                        }
                    }

                }
            }
        )
        requireView().findViewById<TextView>(R.id.lblUae).setOnClickListener {
        }
        requireView().findViewById<TextView>(R.id.lblWorlWide).setOnClickListener {
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                // Clearing first keeps a refresh from stacking a second stats page next to the old
                // one, because setUAETodayStats appends a page rather than replacing it.
                pagerAdapter.clear()
                getUAEStats()
            }
        // The shimmer runs until setUAETodayStats stops it, which happens only when a load
        // succeeds.
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerStats).start()
        getUAEStats()
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    /**
     * The four series lists are new on each call, so a refresh never mixes points from an earlier
     * response.
     */
    private fun getUAEStats() {
        val uaeStatsInfected = arrayListOf<ChartData>()
        val uaeStatsRecovered = arrayListOf<ChartData>()
        val uaeStatsQuarantine = arrayListOf<ChartData>()
        val uaeStatsDeaths = arrayListOf<ChartData>()
        val statsRepository = StatsRepository()

        disposable.add(
            statsRepository.getUAEStats(sevenDaysBackDate, todayDate, "")
                .subscribe({
                    // A null response is ignored outright: no page is added and the refresh
                    // spinner is not reset.
                    it?.let { it ->
                        it.data.uaeStats.forEach { stat ->
                            val (day, time) = getDay(stat.id.day)
                            uaeStatsInfected.add(
                                ChartData(
                                    day,
                                    stat.infected,
                                    time,
                                    ChartUtils.COLOR_RED,
                                )
                            )
                            uaeStatsQuarantine.add(
                                ChartData(
                                    day,
                                    stat.quarantine,
                                    time,
                                    ChartUtils.COLOR_ORANGE
                                )
                            )
                            uaeStatsRecovered.add(
                                ChartData(
                                    day,
                                    stat.recovered,
                                    time,
                                    ChartUtils.COLOR_GREEN
                                )
                            )
                            uaeStatsDeaths.add(
                                ChartData(
                                    day,
                                    stat.deceased,
                                    time,
                                    android.graphics.Color.GRAY
                                )
                            )
                        }
                        // Sorting puts the points in order by each entry's sortingValue, whatever
                        // order the server sent them in. Lists of zero or one element are already
                        // in order, so they are skipped.
                        if (uaeStatsInfected.size > 1) {
                            uaeStatsInfected.sortBy {
                                it.sortingValue
                            }
                        }
                        if (uaeStatsQuarantine.size > 1) {
                            uaeStatsQuarantine.sortBy {
                                it.sortingValue
                            }
                        }
                        if (uaeStatsRecovered.size > 1) {
                            uaeStatsRecovered.sortBy {
                                it.sortingValue
                            }
                        }
                        if (uaeStatsDeaths.size > 1) {
                            uaeStatsDeaths.sortBy {
                                it.sortingValue
                            }
                        }

                        // Only runs after all four lists are built and sorted, because the lists
                        // are handed straight to the stats page.
                        setUAETodayStats(
                            it.data,
                            uaeStatsInfected,
                            uaeStatsQuarantine,
                            uaeStatsRecovered,
                            uaeStatsDeaths,
                        )

                        // Stops the pull-to-refresh spinner; this is also harmless on the first
                        // load, when no refresh gesture started it.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                            false

                    }
                }, {
                    // On any error the pager gets a new adapter holding only a stub page. The
                    // pagerAdapter field keeps its old pages until the next refresh clears it.
                    it?.printStackTrace()
                    requireView().findViewById<ViewPager2>(R.id.statsViewPager).adapter =
                        addStubFragment()
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing =
                        false
                })
        )

    }

    private fun getWorldStats() {
        val uaeStatsInfected = arrayListOf<ChartData>()
        val uaeStatsRecovered = arrayListOf<ChartData>()
        val uaeStatsDeaths = arrayListOf<ChartData>()
        val statsRepository = StatsRepository()

        disposable.add(
            statsRepository.getWorldStats(sevenDaysBackDate, todayDate, "day")
                .subscribe({
                    it?.let { it ->
                        it.data.worldStats.forEach { stat ->
                            val (day, time) = getDay(stat.id.day)
                            uaeStatsInfected.add(
                                ChartData(
                                    day,
                                    stat.confirmedCases,
                                    time,
                                    ChartUtils.COLOR_RED,
                                )
                            )
                            uaeStatsRecovered.add(
                                ChartData(
                                    day,
                                    0.0f,
                                    time,
                                    ChartUtils.COLOR_GREEN
                                )
                            )
                            uaeStatsDeaths.add(
                                ChartData(
                                    day,
                                    stat.deaths,
                                    time,
                                    android.graphics.Color.GRAY
                                )
                            )
                        }
                        if (uaeStatsInfected.size > 1) {
                            uaeStatsInfected.sortBy {
                                it.sortingValue
                            }
                        }
                        if (uaeStatsRecovered.size > 1) {
                            uaeStatsRecovered.sortBy {
                                it.sortingValue
                            }
                        }
                        if (uaeStatsDeaths.size > 1) {
                            uaeStatsDeaths.sortBy {
                                it.sortingValue
                            }
                        }

                        setWorldTodayStats(
                            it.data,
                            uaeStatsInfected,
                            uaeStatsRecovered,
                            uaeStatsDeaths
                        )
                    }
                }, {
                    it?.printStackTrace()
                    requireView().findViewById<ViewPager2>(R.id.statsViewPager).adapter =
                        addStubFragment()
                })
        )

    }

    /**
     * Turns one successful UAE response into a visible page. The shimmer stops first so the
     * placeholder never overlaps real data.
     */
    private fun setUAETodayStats(
        statsResponse: UAEStatsResponse,
        infectedList: List<ChartData>,
        quarantineList: List<ChartData>,
        recoveredList: List<ChartData>,
        deathList: List<ChartData>,
    ) {
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerStats)?.let { shimmerStats ->
            shimmerStats.stop()
        }
        // first() needs totalUaeStats to hold at least one entry, and an empty list throws here.
        // "%,d" groups thousands with commas, so 1234567 becomes "1,234,567".
        requireView().findViewById<CustomTextView>(R.id.tvVaccinated).setTextContent(
            String.format(
                Locale.ENGLISH,
                "%,d",
                statsResponse.totalUaeStats.first().vaccinated
            )
        )
        // The chart series are passed in the order infected, deaths, recovered, which sets the
        // order in which StatsFragmentV2 receives its lines.
        pagerAdapter.addFragment(
            StatsFragmentV2.newInstance(statsResponse = statsResponse)
                .apply {
                    setLineChartData(arrayListOf(infectedList, deathList, recoveredList))
                }
        )

        // The adapter is assigned again after each addition, so the pager reloads its page list
        // and also drops a stub adapter that an earlier failure left in place.
        requireView().findViewById<ViewPager2>(R.id.statsViewPager)?.let { viewPagerStats ->
            viewPagerStats.adapter = pagerAdapter
        }
    }

    private fun setWorldTodayStats(
        worldstats: WorldStatsResponse,
        infectedList: List<ChartData>,
        recoveredList: List<ChartData>,
        deathList: List<ChartData>,
    ) {
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerStats)?.let { shimmerStats ->
            shimmerStats.stop()
        }
        pagerAdapter.addFragment(
            StatsFragmentV2.newInstance(worldstats = worldstats)
                .apply {
                    setLineChartData(arrayListOf(infectedList, deathList))
                }
        )
        requireView().findViewById<ViewPager2>(R.id.statsViewPager)?.let { viewPagerStats ->
            viewPagerStats.adapter = pagerAdapter
        }
    }

    // Turns an ISO date-time string into a short "MMM d" label plus its timestamp for sorting
    private fun getDay(date: String): Pair<String, Long> {
        // Gets its result by cutting the date at "T" and keeping the date part; for example,
        // "yyyy-MM-ddTHH:mm" gives "yyyy-MM-dd", which DateUtils turns into a timestamp and then
        // into an "MMM d" label.
        var day = ""
        if (date.isNotEmpty()) {
            val scheduledDate = date.split("T")
            // split on a non-empty string always returns at least one element, so this branch runs
            // whenever the input is non-empty, even if it has no "T".
            if (scheduledDate.isNotEmpty()) {
                val time = DateUtils.getTimestamp(scheduledDate[0])
                day = DateUtils.format(time, "MMM d")
                return Pair(day, time)
            }
        }
        // An empty input gives an empty label and a zero timestamp, which makes such points sort
        // ahead of every real day.
        return Pair("", 0L)
    }

    /**
     * Gives the pager a separate one-page adapter holding a stub labelled "Loading", leaving
     * pagerAdapter and its pages untouched.
     */
    private fun addStubFragment(): ViewPager2Adapter {
        childFragmentManager
        val pagerAdapter = ViewPager2Adapter(this)
        pagerAdapter.addFragment(
            StubViewFragment.newInstance(),
            "Loading"
        )
        return pagerAdapter
    }
}
