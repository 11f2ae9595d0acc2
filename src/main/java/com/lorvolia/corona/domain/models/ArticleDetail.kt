/*
 * Holds a fuller article whose title and body are Title objects, and lets it cross a Parcel.
 * writeToParcel and CREATOR.createFromParcel share one fixed order: id, flagged title, flagged
 * detail, then five nullable strings.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName

/**
 * The string fields default to empty rather than null, but since each is declared nullable, a null
 * read back from a parcel stays null instead of taking the empty default.
 */
data class ArticleDetail(
    @SerializedName("_id")
    var id: String,

    var title: Title?,

    @SerializedName("detail")
    var detail: Title?,

    var banner: String? = "",

    var category: String? = "",

    var releaseDate: String? = "",

    var categoryId: String? = "",

    @SerializedName("lan")
    var language: String? = BaseActivity.CURRENT_LANG
) : Parcelable {

    /**
     * Any field change here needs the same change at the matching position in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Each nested title is preceded by a presence flag
        val title = this.title
        if (title != null) {
            parcel.writeInt(1)
            title.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
        // Detail uses the same 1/0 flag and is written after title, so the reader's second flag
        // check lines up with it.
        val detail = this.detail
        if (detail != null) {
            parcel.writeInt(1)
            detail.writeToParcel(parcel, 0)
        } else
            parcel.writeInt(0)
        parcel.writeString(banner)

        parcel.writeString(category)
        parcel.writeString(releaseDate)
        parcel.writeString(categoryId)
        parcel.writeString(language)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ArticleDetail> {
        override fun createFromParcel(parcel: Parcel): ArticleDetail {
            // Both Title values are built through Title.CREATOR only after a nonzero flag; just id
            // is forced non-null with !!.
            return ArticleDetail(
                parcel.readString()!!,
                if (parcel.readInt() != 0) Title.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) Title.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ArticleDetail?> {
            return arrayOfNulls(size)
        }
    }
}
