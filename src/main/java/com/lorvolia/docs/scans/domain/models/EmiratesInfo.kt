package com.lorvolia.docs.scans.domain.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * `EmiratesInfo` holds what was read from both sides of an Emirates ID card and then edited by
 * the user; dates are `dd/MM/yyyy` while editing and ISO once confirmed, images are content Uris.
 */
@Parcelize
class EmiratesInfo(
    var idNumber: String = "",
    var fullName: String = "",
    var firstName: String = "",
    var middleName: String = "",
    var lastName: String = "",
    var nationality: String = "",
    var gender: String = "",
    var dateOfBirth: String = "",
    var expiration: String = "",
    var frontImgUrl: String = "",
    var backImgUrl: String = ""
) : Parcelable
