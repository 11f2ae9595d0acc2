/*
 * Adapts a title, snippet and position to the ClusterItem interface so the maps clustering library
 * can place and label the item; every value has a default, with position at LatLng(0.0, 0.0).
 */
package com.lorvolia.corona.domain.models

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem

class StatsClusterItem(
        private var mTitle: String = "",
        private var mSnippet: String = "",
        private var mPosition: LatLng = LatLng(0.0, 0.0)
) : ClusterItem {
    override fun getPosition(): LatLng {
        return mPosition
    }

    override fun getTitle(): String {
        return mTitle
    }

    override fun getSnippet(): String {
        return mSnippet
    }
}
