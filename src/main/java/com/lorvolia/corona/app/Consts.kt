/*
 * Central string keys for stored preferences and intent extras, subscription topic names, and
 * integer request and type codes shared across the app. The PREFS_ values are storage keys, so
 * changing one means data already saved under the old key is no longer read. Several integer
 * groups are derived from one base value, so changing that base shifts the whole group. The
 * EXTRAS_INFO_TYPE codes are written by BaseFragment.setInformationCards.
 */
package com.lorvolia.corona.app

/**
 * Object class to be used to define static constants
 */
object Consts {
    
    const val APP_PREFS: String = "Covid19.prefs"

    const val PREFS_CAN_SHOW_RATING: String = "CanShowRatingDialog"
    const val PREFS_HAS_USER_RATED: String = "HasUserRated"
    const val PREFS_FIRST_TIME: String = "FirstTime"
    const val PREFS_ACCESS_TOKEN: String = "AccessTo ken"
    const val PREFS_REFRESH_TOKEN: String = "RefreshToken"
    const val PREFS_EXPIRY: String = "TokenExpiry"
    const val PREFS_USER_NAME: String = "UserName"
    const val PREFS_USER_ID: String = "UserId"
    const val PREFS_UNIQUE_DEVICE_ID: String = "UniqueDeviceId"
    const val PREFS_USER_GENDER: String = "UserGender"
    const val PREFS_USER_COUNTRY_ID: String = "UserNationality"
    const val PREFS_USER_COUNTRY_CODE: String = "UserNationalityCode"
    const val PREFS_USER_VISA_TYPE: String = "UserVisaType"
    const val PREFS_USER_IN_BOUND: String = "UserInBound"
    const val PREFS_SHOW_SOP: String = "ShowSop"
    const val PREFS_USER_PHONE: String = "UserPhone"
    const val PREFS_USER_EMAIL: String = "UserEmail"
    const val PREFS_USER_PHONE_VERIFIED: String = "IsUserPhoneApproved"
    const val PREFS_USER_IS_PATIENT: String = "IsUserPatient"

    const val PREFS_USER_CHECKIN_LOCATION: String = "UserCheckInLocation"
    const val PREFS_USER_CHECKIN_RADIUS: String = "UserCheckInRadius"
    const val PREFS_USER_IS_GEO_FENCE_ADDED: String = "UserIsGeoFenceAdded"

    const val PREFS_IS_CONSENT_INFO_COMPLETED : String = "IsConsentInfoCompleted"
    const val PREFS_IS_PERSONAL_INFO_COMPLETED : String = "IsPersonalInfoCompleted"
    const val PREFS_IS_TRAVEL_INFO_COMPLETED : String = "IsTravelInfoCompleted"

    const val PREFS_SHOW_TUTORIAL: String = "ShowScanTutorial"

    const val KEY_EXTRA_SPLASH_EVENT = "SplashEvents"

    const val GOOGLE: String = "GOOGLE"
    const val HUAWEI: String = "HUAWEI"

    const val PREFS_REGISTRATION_TOKEN: String = "DeviceRegistrationToken"
    const val PREFS_IS_DEVICE_REGISTERED: String = "IsDeviceRegistered"

    const val PREFS_RETRY_TIMER: String = "RetryBackoffTimer"

    const val PREFS_SAFETYNET_PASSED: String = "IsSafetynetChecked"

    const val PREFS_IS_SUBSCRIBED_TO_PRESS = "IsSubscribedToPress"
    const val PREFS_IS_SUBSCRIBED_TO_ANNOUNCEMENTS = "IsSubscribedToAnnouncements"
    const val PREFS_IS_SUBSCRIBED_TO_GLOBAL_UPDATES = "IsSubscribedToGlobalUpdates"

    const val PREFS_IS_TRAVELLER_SCAN_ENABLED = "IsTravellerScanEnabled"
    /**
     * Written by BaseFragment.displayInquiryUpdates when its dialog is confirmed or dismissed.
     */
    const val PREFS_INQUIRY_UPDATE = "InquiryUpdate"

    const val PREFS_IS_GET_HELP_QUERRY_GENERATED = "IsGetHelpQuerryGenerated"

    const val PREFS_PRESS_RELEASE_NOTIFICATIONS_BADGE = "ReleaseNotificationsBadge"
    const val PREFS_ANNOUNCEMENTS_NOTIFICATIONS_BADGE = "AnnouncementsNotificationsBadge"

    const val PREFS_IS_DHA_TREATED_APPROVAL = "IsDHATreatedApproval"
    const val PREFS_IS_SECURITY_APPROVAL = "IsSecurityApproval"

    const val PREF_LANGUAGE_SELECTED = "LanguageSelected"
    const val PREF_IS_LANGUAGE_SELECTED = "IsLanguageSelected"

    const val PREF_HAS_HEALTH_CARDS_SYNCED = "HasHealthCardsSynced"

    // Used to store last screen
    const val LAST_SCREEN = "LastScreen"

    /**
     * The topic names are built by concatenating this private prefix. Because they are plain vals
     * rather than consts, they are computed when the object initialises instead of being inlined
     * at call sites.
     */
    private const val TOPIC_PREFIX: String = ""

    val TOPIC_PRESS: String = TOPIC_PREFIX + "press"
    val TOPIC_ANNOUNCEMENTS: String = TOPIC_PREFIX + "announcements"
    val TOPIC_GLOBAL_UPDATES: String = TOPIC_PREFIX + "globalupdates"
    
    // Activity Request Code Constant
    const val REQ_CODE_PERM_GALLERY: Int = 210
    /**
     * Each code is offset from REQ_CODE_PERM_GALLERY (210). That gives camera 211, location 212,
     * storage 213, phone state 214, multi-selection 215 and filter 301. The large gap keeps the
     * filter code clear of the permission codes.
     */
    const val REQ_CODE_PERM_CAMERA: Int = REQ_CODE_PERM_GALLERY + 1
    const val REQ_CODE_PERM_LOCATION: Int = REQ_CODE_PERM_GALLERY + 2
    const val REQ_CODE_PERM_STORAGE: Int = REQ_CODE_PERM_GALLERY + 3
    const val REQ_CODE_PERM_PHONE_STATE: Int = REQ_CODE_PERM_GALLERY + 4
    const val REQ_CODE_MULTI_SELECTION: Int = REQ_CODE_PERM_GALLERY + 5
    const val REQ_CODE_FILTER: Int = REQ_CODE_PERM_GALLERY + 91

    // Intent Extras Constants
    const val EXTRAS_CONTINENT: String = "Continent"
    const val EXTRAS_COUNTRY: String = "Country"
    const val EXTRAS_COUNTRY_CODE: String = "CountryCode"
    const val EXTRAS_COUNTRY_FLAG: String = "CountryFlag"
    const val EXTRAS_SINCE: String = "Since"
    const val EXTRAS_SOURCE: String = "Source"
    const val EXTRAS_PRIORITY: String = "Priority"
    const val EXTRAS_TITLE: String = "Title"
    const val EXTRAS_LANGUAGE: String = "Language"
    const val EXTRAS_CATEGORY: String = "Category"
    const val EXTRAS_VISA_TYPE: String = "VisaType"
    const val EXTRAS_PHONE: String = "PhoneNumber"
    const val EXTRAS_EMAIL: String = "Email"

    const val EXTRAS_OTP_TYPE: String = "OTPType"
    const val EXTRAS_IS_GLOBAL_UPDATES: String = "GlobalUpdates"
    /**
     * The OTP flow types are consecutive from signup: signup 5, login 6, email 7. They are passed
     * under the EXTRAS_OTP_TYPE key.
     */
    const val EXTRAS_OTP_TYPE_SIGNUP: Int = 5
    const val EXTRAS_OTP_TYPE_LOGIN: Int = EXTRAS_OTP_TYPE_SIGNUP + 1
    const val EXTRAS_OTP_TYPE_EMAIL: Int = EXTRAS_OTP_TYPE_SIGNUP + 2

    // Articles Constants
    const val EXTRAS_ARTICLE: String = "Article"
    const val EXTRAS_ARTICLE_TYPE: String = "ArticleType"
    const val EXTRAS_ARTICLE_ID: String = "ArticleId"

    // Travel Plan  Constants
    const val KEY_EXTRA_IS_TRANSIT: String = "IsTransit"
    const val KEY_EXTRA_TRANSPORTATION: String = "TransportationType"
    /**
     * Values passed under KEY_EXTRA_TRANSPORTATION to choose the travel mode.
     */
    const val REQUEST_BY_AIR: String = "byAir"
    const val REQUEST_BY_SEA: String = "bySea"
    const val REQUEST_BY_ROAD: String = "byRoad"

    // Info Cards Data Constants
    const val EXTRAS_INFO_TYPE: String = "CardType"
    /**
     * The card type codes run from 0 to 4 in the same order as the branches in
     * BaseFragment.setInformationCards. Renumbering them changes which type code a card click
     * sends.
     */
    const val EXTRAS_INFO_TYPE_SYMPTOMS: Int = 0
    const val EXTRAS_INFO_TYPE_PREVENTIONS: Int = 1
    const val EXTRAS_INFO_TYPE_TREATMENTS: Int = 2
    const val EXTRAS_INFO_TYPE_GUIDELINES: Int = 3
    const val EXTRAS_INFO_TYPE_FAQS: Int = 4

    /**
     * Keys for passing a card list, a single card and a selected index between screens.
     */
    const val EXTRAS_INFO_LIST: String = "InfoCardList"
    const val EXTRAS_INFO_DETAIL: String = "InfoCardDetail"
    const val EXTRAS_INFO_POSITION: String = "InfoCardPosition"

    // GEO fencing constants
    const val PREF_GEO_FENCE_RADIUS: String = "radius"

    // Article List Constants
    const val EXTRAS_LIST_TYPE: String = "ListType"
    /**
     * String values carried under EXTRAS_LIST_TYPE to choose which kind of list is shown.
     */
    const val EXTRAS_LIST_TYPE_SOURCES: String = "TypeSources"
    const val EXTRAS_LIST_TYPE_COUNTRIES: String = "TypeCountries"
    const val EXTRAS_LIST_TYPE_CONTINENTS: String = "TypeContinents"
}
