/*
 * Shows a cumulative statistics card with either world-wide or UAE figures, chosen by which
 * response was put into the arguments. newInstance stores at most one response, preferring the
 * world one, along with a loading flag. onCreateView picks the layout from the same key that
 * onViewCreated then checks, so the two must stay in step. Only the first entry of each response's
 * list is read, and the UAE tiles also open a StatsBottomSheet with the matching figure when
 * tapped.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.MathUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse

class CumulativeStatsFragment : BaseFragment() {

    companion object {
        private const val ARG_WORLD_STAT_RESPONSE = "ARG_WORLD_STAT_RESPONSE"
        private const val ARG_UAE_STAT_RESPONSE = "ARG_UAE_STAT_RESPONSE"
        private const val ARG_SHOW_LOADING = "ARG_SHOW_LOADING"

        /**
         * All parameters are optional; when both responses are given only worldstats is kept, and
         * with neither the cumulative layout is shown unfilled.
         */
        fun newInstance(worldstats: WorldStatsResponse? = null, statsResponse: UAEStatsResponse? = null, showLoading: Boolean = true): CumulativeStatsFragment {
            val fragment = CumulativeStatsFragment()
            val bundle = Bundle()
            // The loading flag is stored on every path, with true as its default.
            bundle.putBoolean(ARG_SHOW_LOADING, showLoading)
            worldstats?.let {
                bundle.putParcelable(ARG_WORLD_STAT_RESPONSE, worldstats)
            } ?: run {
                // The UAE response is stored only when present, so containsKey is false for a null
                // one and onViewCreated leaves the layout as inflated.
                statsResponse?.let { bundle.putParcelable(ARG_UAE_STAT_RESPONSE, it) }
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A world response selects fragment_world_stats; every other case, including missing
        // arguments, gets fragment_cumulative_stats.
        return if (arguments?.containsKey(ARG_WORLD_STAT_RESPONSE) == true) {
            inflater.inflate(R.layout.fragment_world_stats, container, false)
        } else {
            inflater.inflate(R.layout.fragment_cumulative_stats, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let { data ->
            if (data.containsKey(ARG_WORLD_STAT_RESPONSE)) {
                // The key is known to be present here, so the cast finds the WorldStatsResponse
                // that newInstance stored.
                val worldStatsResponse: WorldStatsResponse = arguments?.get(ARG_WORLD_STAT_RESPONSE) as WorldStatsResponse
                // Any exception while filling the texts is printed and swallowed, leaving the
                // layout's own values in place.
                try {
                    if (worldStatsResponse.worldStats.isNotEmpty()) {
                        // Both totals are converted with toInt before MathUtils.withSuffix formats
                        // them.
                        requireView().findViewById<CustomTextView>(R.id.tvInfected).text =
                            MathUtils.withSuffix(worldStatsResponse.worldStats[0].totalConfirmedCases.toInt())

                        requireView().findViewById<CustomTextView>(R.id.tvDeaths).text =
                            MathUtils.withSuffix(worldStatsResponse.worldStats[0].totalDeaths.toInt())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (data.containsKey(ARG_UAE_STAT_RESPONSE)) {
                val statsResponse: UAEStatsResponse = arguments?.get(ARG_UAE_STAT_RESPONSE) as UAEStatsResponse
                statsResponse.apply {
                    // An empty list leaves the texts unset and the tiles without click listeners.
                    if (totalUaeStats.isNotEmpty()) {
                        this.totalUaeStats[0].run {
                            requireView().findViewById<CustomTextView>(R.id.tvInfectedCount).text =
                                MathUtils.withSuffix(infected)

                            // The quarantine figure is derived rather than read: with 1000
                            // infected, 600 recovered and 50 deceased, it shows 350.
                            requireView().findViewById<CustomTextView>(R.id.tvQuarantineCount).text =
                                MathUtils.withSuffix(infected - recovered - deceased)

                            requireView().findViewById<CustomTextView>(R.id.tvRecoveredCount).text =
                                MathUtils.withSuffix(recovered)

                            requireView().findViewById<CustomTextView>(R.id.tvDeathsCount).text =
                                MathUtils.withSuffix(deceased)

                            // Each tile opens a bottom sheet in the child fragment manager with
                            // that tile's count, label, icon and background colour; the listeners
                            // capture the first entry's values at bind time.
                            requireView().findViewById<LinearLayout>(R.id.layoutInfected).setOnClickListener {
                                StatsBottomSheet.newInstance(infected, R.string.lbl_infected, R.drawable.ic_chart_infected, R.color.colorRedBg)
                                    .show(childFragmentManager, "InfectedBs")
                            }

                            requireView().findViewById<LinearLayout>(R.id.layoutQuarantine).setOnClickListener {
                                // Uses the same derived quarantine count as the text above, so the
                                // sheet and the tile always agree.
                                StatsBottomSheet.newInstance(infected - recovered - deceased, R.string.lbl_quarantined, R.drawable.ic_chart_quarantine, R.color.colorOrangeBg)
                                    .show(childFragmentManager, "QuarantinedBs")
                            }

                            requireView().findViewById<LinearLayout>(R.id.layoutRecovered).setOnClickListener {
                                StatsBottomSheet.newInstance(recovered, R.string.lbl_recovered, R.drawable.ic_chart_recovered, R.color.colorGreenBg)
                                    .show(childFragmentManager, "RecoveredBs")
                            }

                            requireView().findViewById<LinearLayout>(R.id.layoutDeceased).setOnClickListener {
                                StatsBottomSheet.newInstance(deceased, R.string.lbl_deceased, R.drawable.ic_chart_deaths, R.color.colorGreyLighter)
                                    .show(childFragmentManager, "DeceasedBs")
                            }
                        }
                    }
                }
            }
        }
    }
}
