/*
 * Holds one chart entry: a key, a numeric or text value, a color, a drawable id and a sort value.
 * Each constructor fills a different subset of these fields. writeToParcel writes a presence flag,
 * always 1, and then the six fields. CREATOR reads the flag first and returns null only when it
 * finds 0.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class ChartData : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChartData> = object : Parcelable.Creator<ChartData> {
            override fun createFromParcel(parcel: Parcel): ChartData? {
                // A presence flag is parceled first, followed by the fields in the
                // order written by writeToParcel.
                return parcel.readInt().let {
                    // Any nonzero flag rebuilds the entry field by field. A null key string
                    // becomes "", while valueString may stay null.
                    return if (it != 0) ChartData().apply {
                        key = parcel.readString() ?: ""
                        value = parcel.readFloat()
                        valueString = parcel.readString()
                        color = parcel.readInt()
                        drawableResId = parcel.readInt()
                        sortingValue = parcel.readLong()
                    } else null
                }
            }

            override fun newArray(size: Int): Array<ChartData?> {
                return arrayOfNulls(size)
            }
        }
    }

    var key = ""
    var value: Float = 0f
        private set
    var valueString: String? = null
    var color: Int = 0
    var drawableResId: Int = 0
    var sortingValue: Long = 0L

    /**
     * The no-argument form leaves color at 0. The keyed forms without a color argument set it to
     * -1 instead.
     */
    constructor()
    constructor(key: String, value: Float) {
        this.key = key
        this.value = value
        this.color = -1
    }

    constructor(key: String, value: Int) {
        this.key = key
        this.value = value.toFloat()
        this.color = -1
    }

    /**
     * This is a text-only entry. value stays 0f and the text goes in valueString.
     */
    constructor(key: String, value: String) {
        this.key = key
        this.valueString = value
        this.color = -1
    }

    constructor(key: String, value: Float, color: Int) {
        this.key = key
        this.value = value
        this.color = color
    }

    /**
     * Besides value and color, this form stores sortingValue, which would otherwise stay 0L.
     */
    constructor(key: String, value: Float, sortingValue: Long, color: Int) {
        this.key = key
        this.value = value
        this.sortingValue = sortingValue
        this.color = color
    }

    // Counts that arrive as Int or Long
    constructor(key: String, value: Number, sortingValue: Long, color: Int) : this(key, value.toFloat(), sortingValue, color)

    constructor(key: String, value: Float, color: Int, drawableResId: Int) {
        this.key = key
        this.value = value
        this.color = color
        this.drawableResId = drawableResId
    }

    /**
     * This is the public Int route to the privately set value. For example, setValue(5) stores
     * 5.0f.
     */
    fun setValue(value: Int) {
        this.value = value.toFloat()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the presence flag and then the fields read back by CREATOR.
        parcel.writeInt(1)
        parcel.writeString(key)
        parcel.writeFloat(value)
        parcel.writeString(valueString)
        parcel.writeInt(color)
        parcel.writeInt(drawableResId)
        parcel.writeLong(sortingValue)
    }
}
