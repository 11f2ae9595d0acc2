/*
 * Parcelable source record with id read from _id, a required Title and a count.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcelable

import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Source(
    @SerializedName("_id")
    var id: String = "",
    var title: Title,
    var count: Int = 0
) : Parcelable {

    /**
     * Localizes the title with BaseActivity.CURRENT_LANG, read at each call, so printing the
     * object follows the current language.
     */
    override fun toString(): String {
        return title.toLocalized(BaseActivity.CURRENT_LANG)
    }
}
