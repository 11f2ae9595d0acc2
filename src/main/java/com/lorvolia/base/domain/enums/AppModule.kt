/*
 * Lists the app's modules as a Parcelable enum that writes each constant by its name.
 */
package com.lorvolia.base.domain.enums

import android.os.Parcel
import android.os.Parcelable

enum class AppModule : Parcelable {
  COVID,
  RESPONDER;

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(name)
  }

  class Creator : Parcelable.Creator<AppModule> {
    // The constant is stored by name, so it is restored by name
    override fun createFromParcel(parcel: Parcel): AppModule =
        valueOf(parcel.readString()!!)

    override fun newArray(size: Int): Array<AppModule?> = arrayOfNulls(size)
  }

  companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<AppModule> = Creator()
  }
}
