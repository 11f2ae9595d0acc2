/*
 * Holds a category as an id plus a Title and makes it Parcelable. writeToParcel writes the id
 * string and then the title's own fields. The parcel constructor, reached through CREATOR, reads
 * them back in that same order. toString shows the title in the language held by
 * BaseActivity.CURRENT_LANG.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName

data class Category(@field:SerializedName("_id") var id: String = "", var title: Title) : Parcelable {
    /**
     * Read order must match writeToParcel. The id is read first and the title's fields follow
     * directly after it.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readString()!!,
        title = Title.CREATOR.createFromParcel(parcel)
    )

    override fun toString(): String {
        return title.toLocalized(BaseActivity.CURRENT_LANG)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        title.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two categories are equal only when both id and title match, and hashCode combines the
        // same two values.
        return other is Category && this.id == other.id && this.title == other.title
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel): Category {
            return Category(parcel)
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
