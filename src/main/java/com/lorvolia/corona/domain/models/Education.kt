/*
 * Holds an education item decoded from JSON through Gson's field names and passed between screens
 * as a Parcelable. writeToParcel writes all nine fields as strings in declaration order. CREATOR
 * reads them back one by one into the constructor's positions, so the type and position of each
 * value must line up on both sides.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName

/**
 * One item of GET education; icon, banner and thumbnail are paths under the assets base URL.
 * Parcel order below must match the reads in CREATOR.
 */
data class Education(
    @SerializedName("_id")
    var id: String = "",
    var category: String? = null,
    var title: String? = null,
    var detail: String? = null,
    var icon: String? = null,
    var banner: String? = null,
    @SerializedName("thumbnail")
    var thumbnailUrl: String? = null,
    var createdAt: String? = null,
    @SerializedName("lan")
    var language: String? = BaseActivity.CURRENT_LANG
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Every field goes in as a nullable string, and readString gives back null for the nulls.
        listOf(id, category, title, detail, icon, banner, thumbnailUrl, createdAt, language).forEach { parcel.writeString(it) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Education> {
        override fun createFromParcel(parcel: Parcel): Education {
            // A null id becomes "", keeping id non-null. A null language stays null, because the
            // CURRENT_LANG default applies only when no argument is passed.
            return Education(
                parcel.readString() ?: "", parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Education?> {
            return arrayOfNulls(size)
        }
    }
}
