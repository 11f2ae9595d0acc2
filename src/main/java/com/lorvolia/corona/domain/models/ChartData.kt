package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

class ChartData : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChartData> = object : Parcelable.Creator<ChartData> {
            override fun createFromParcel(parcel: Parcel): ChartData? {
                // Only a presence flag is parceled; a non-zero flag yields a fresh empty
                // ChartData, so key, value and color are lost on unparceling.
                return parcel.readInt().let {
                    // A zero flag gives null, although writeToParcel always writes 1.
                    return if (it != 0) ChartData() else null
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

    constructor()
    /**
     * Constructors without a color argument set it to -1; the no-arg constructor leaves it 0.
     */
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
     * This form stores only valueString; value stays 0f.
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
     * value has a private setter, so outside code sets it only through this Int form.
     */
    fun setValue(value: Int) {
        this.value = value.toFloat()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes nothing but the presence flag read back by CREATOR.
        parcel.writeInt(1)
    }
}
