/*
 * Collects app-wide constants in a companion object: integer codes for permit view actions, and
 * the string keys under which user, token, device and language values are stored in preferences.
 */
package com.lorvolia.base.permit.core

open class BasePermitConsts {

    companion object {

        const val DEBUG_DATA: Boolean = true

        // Shopping Module - permit view operations
        const val ACTION_EDIT = 400
        /**
         * Codes 400 to 403 are distinct, so each action can be matched on its own.
         */
        const val ACTION_DELETE = 401
        const val ACTION_REQUEST_PERMIT = 402
        const val ACTION_PERMIT_LIST = 403

        // keys used for preferences
        const val PREFS_USER_ID: String = "UserId"
        const val PREFS_USER_NAME: String = "UserName"
        const val PREFS_USER_IS_PATIENT: String = "IsUserPatient"
        const val PREFS_USER_PHONE: String = "UserPhone"
        const val PREFS_USER_PHONE_VERIFIED: String = "IsUserPhoneApproved"
        const val PREFS_USER_EMAIL: String = "UserEmail"
        const val PREFS_REFRESH_TOKEN: String = "RefreshToken"
        const val PREFS_UNIQUE_DEVICE_ID: String = "UniqueDeviceId"

        const val PREFS_REGISTRATION_TOKEN: String = "DeviceRegistrationToken"
        const val PREFS_IS_DEVICE_REGISTERED: String = "IsDeviceRegistered"
        const val PREFS_ACCESS_TOKEN: String = "AccessToken"
        const val PREFS_EXPIRY: String = "TokenExpiry"
        const val PREFS_USER_DETAIL: String = "UserDetail"
        const val PREFS_SHOW_TUTORIAL: String = "ShowScanTutorial"
        const val PREFS_USER_COUNTRY_ID: String = "UserNationality"
        const val PREFS_USER_OCCUPATION: String = "UserOccupation"
        const val PREFS_USER_GENDER: String = "UserGender"
        const val PREFS_USER_VISA_TYPE: String = "UserVisaType"

        const val PREF_LANGUAGE_SELECTED: String = "LanguageSelected"

    }

}
