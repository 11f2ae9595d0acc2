/*
 * Hosts a statistics screen made of a line chart declared in its layout and a cumulative stats
 * panel added as a child fragment. The caller picks world or UAE stats through newInstance, which
 * keeps only one of them in the arguments. onViewCreated reads that choice and adds a
 * CumulativeStatsFragment built from it. Chart data takes a separate path: setLineChartData
 * buffers it in graphEntities, and onViewCreated passes the buffer to the chart, so the data must
 * be set before the view is created.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.utils.extensions.addFragment
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.ChartData
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse

class StatsFragmentV2: BaseFragment() {
    private val TAG_UAE_STATS = "TAG_UAE_STATS"
    private val TAG_WORLD_STATS = "TAG_WORLD_STATS"
    private val TAG_LINE_GRAPH = "TAG_LINE_GRAPH"

    /**
     * Filled by setLineChartData and passed whole to the line chart in onViewCreated.
     */
    private val graphEntities = mutableListOf<List<ChartData>>()

    companion object {
        private const val ARG_SHOW_LOADING = "ARG_SHOW_LOADING"
        private const val ARG_WORLD_STAT_RESPONSE = "ARG_WORLD_STAT_RESPONSE"
        private const val ARG_UAE_STAT_RESPONSE = "ARG_UAE_STAT_RESPONSE"

        fun newInstance(
            worldstats: WorldStatsResponse? = null,
            statsResponse: UAEStatsResponse? = null,
            showLoading: Boolean = true
        ): StatsFragmentV2 {
            val fragment = StatsFragmentV2()
            val bundle = Bundle()
            bundle.apply {
                putBoolean(ARG_SHOW_LOADING, showLoading)
                // Only one response is stored: world stats win when both are given, and nothing is
                // stored when neither is.
                if (worldstats != null) {
                    putParcelable(ARG_WORLD_STAT_RESPONSE, worldstats)
                } else if (statsResponse != null) {
                    putParcelable(ARG_UAE_STAT_RESPONSE, statsResponse)
                }
            }

            fragment.apply {
                arguments = bundle
            }

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stats_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            // The layout must hold a LineChartFragment under fragmentLineChart; a different
            // fragment, or none, makes this cast throw.
            val lineChartFragment = (childFragmentManager.findFragmentById(R.id.fragmentLineChart) as LineChartFragment)
            // Only data already buffered at this point reaches the chart; entries added later stay
            // in graphEntities.
            lineChartFragment.updateChartData(graphEntities)

            // The world key is checked first, matching the precedence in newInstance; with neither
            // key, no stats panel is added.
            if (it.containsKey(ARG_WORLD_STAT_RESPONSE)) {
                val stats = arguments?.get(ARG_WORLD_STAT_RESPONSE) as WorldStatsResponse
                // Both branches fill the same container, with a tag naming which kind of stats it
                // holds.
                addFragment(
                    TAG_WORLD_STATS, R.id.containerCumulativeStatsFragment,
                    fragment = CumulativeStatsFragment.newInstance(worldstats = stats)
                )
            } else if (it.containsKey(ARG_UAE_STAT_RESPONSE)) {
                // The cast would fail on a null value, so newInstance stores this key only for a
                // non-null response.
                val stats = arguments?.get(ARG_UAE_STAT_RESPONSE) as UAEStatsResponse
                addFragment(
                    TAG_UAE_STATS, R.id.containerCumulativeStatsFragment,
                    fragment = CumulativeStatsFragment.newInstance(statsResponse = stats)
                )
            }
        }
    }

    /**
     * Appends rather than replaces, and nothing here clears the list, so two calls leave both sets
     * in the buffer.
     */
    fun setLineChartData(entities: List<List<ChartData>>) {
        graphEntities.addAll(entities)
    }
}
