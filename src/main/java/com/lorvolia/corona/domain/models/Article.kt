/*
 * Holds one press article as read from JSON, with Gson names mapping keys such as _id, categoryId
 * and lan, and lets it travel in a Parcel. writeToParcel and CREATOR.createFromParcel must walk
 * the same ten fields in the same order, with the nested PressCategory guarded by an int flag.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

/**
 * When language is omitted it takes BaseActivity.CURRENT_LANG as read at construction time; the
 * parcel reader always passes a value, so a null written language stays null.
 */
data class Article(
    @SerializedName("_id")
    var id: String,
    var title: String,
    var detail: String = "",
    var category: String? = null,
    @SerializedName("categoryId")
    var pressCategory: PressCategory? = null,
    @SerializedName("banner")
    var bannerUrl: String? = null,
    @SerializedName("thumbnail")
    var thumbnailUrl: String? = null,
    var releaseDate: String? = null,
    var createdAt : String? = null,
    @SerializedName("lan")
    var language: String? = BaseActivity.CURRENT_LANG
) : Parcelable {

    /**
     * Field order here is the wire format: adding or moving a field means changing
     * createFromParcel in step, or every later read lands on the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(detail)
        parcel.writeString(category)
        // A presence flag precedes the nested category
        val pressCategory = this.pressCategory
        // Writes 1 then the category's own fields, or just 0; the reader tests for nonzero, so a
        // null category costs one int.
        if (pressCategory != null) {
            parcel.writeInt(1)
            pressCategory.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(bannerUrl)
        parcel.writeString(thumbnailUrl)
        parcel.writeString(releaseDate)
        parcel.writeString(createdAt)
        parcel.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Article> {
        /**
         * Reads by position in writeToParcel order; the first three strings are asserted non-null
         * with !!, so a parcel holding a null there throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel): Article {
            return Article(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                if (parcel.readInt() != 0) parcelableCreator<PressCategory>().createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        /**
         * Returns an array of nulls for the framework to fill.
         */
        override fun newArray(size: Int): Array<Article?> {
            return arrayOfNulls(size)
        }
    }
}
