/*
 * The application object serves as a process-wide hub. onCreate publishes the static instance,
 * restores the user from shared preferences, sets up Universal Image Loader with a bearer header,
 * sets the network user agent and applies the saved locale. Session, user, language, topic and
 * travel flags all live in one preferences file, reached through the typed setPref and getPrefs
 * helpers, and currentUser acts as an in-memory cache over them. Device registration takes a
 * stored push token, or fetches one from Firebase or HMS, and posts it through
 * makeRequestObservable. Companion helpers read preferences through instance, so they need
 * onCreate to have run first.
 */
package com.lorvolia.corona.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Nationality
import com.lorvolia.base.domain.models.UserDetail
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.FileUtils
import com.lorvolia.base.utils.LocaleUtil
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.corona.R
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.domain.enums.OSType
import com.lorvolia.corona.domain.models.ActiveWearableDevice
import com.lorvolia.corona.domain.models.Category
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.models.CountryLocation
import com.lorvolia.corona.domain.models.PatientDetails
import com.lorvolia.corona.domain.models.Source
import com.lorvolia.corona.domain.models.TravelRequest
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.services.geofence.GeofenceManager
import com.lorvolia.corona.domain.services.locationUpdates.LocationManager
import com.lorvolia.corona.presentation.activities.LandingActivity
import com.lorvolia.corona.utils.VariantUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.agconnect.crash.AGConnectCrash
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.analytics.HiAnalyticsTools
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AppController : BaseAppController(), Configuration.Provider {

    /**
     * The JvmName renames keep this property's generated getter and setter from clashing on the
     * JVM with the explicit getDisplayImageOptions function below; being lateinit, reading it
     * before initDisplayOptions runs throws UninitializedPropertyAccessException.
     */
    @get:JvmName("displayImageOptionsValue") @set:JvmName("assignDisplayImageOptions")
    lateinit var displayImageOptions: DisplayImageOptions
    /**
     * Same settings as displayImageOptions but with a circular grey placeholder; it is only
     * assigned inside initDisplayOptions.
     */
    lateinit var displayImageOptionsCircular: DisplayImageOptions

    /**
     * Renamed accessors avoid a JVM signature clash with getCurrentUser and setCurrentUser; the
     * value is a cache that getSavedUser fills from preferences and that saveUserSession and
     * logoutUser overwrite.
     */
    @get:JvmName("currentUserValue") @set:JvmName("assignCurrentUser")
    var currentUser: User? = null
    /**
     * Lazily filled by getCountriesLocations on its first call and reused afterwards; the same
     * list object is handed to callers, so changes they make alter the cache.
     */
    private var locations: ArrayList<CountryLocation> = ArrayList()

    var newPressReleaseNotification = MutableLiveData<Boolean>()
    var newAnnouncementNotification = MutableLiveData<Boolean>()

    companion object {
        // Assigned in onCreate; every companion helper that touches preferences goes through it,
        // so calling them before Application.onCreate throws because the lateinit is unset.
        @get:JvmName("instanceValue") @set:JvmName("assignInstance")
        lateinit var instance: AppController

        fun getInstance() = instance

        // Backed by the IsSafetynetChecked preference, not a field, so the value survives restarts
        // and is reset when clearUserSession removes that key.
        var isSafetynetPassed: Boolean
            @JvmName("safetynetPassedValue") get() = isSafetynetPassed()
            @JvmName("assignSafetynetPassed") set(passed) = setSafetynetPassed(passed)

        // Computed on each read from currentTravelRequest, so replacing that request changes the
        // id without any extra bookkeeping.
        val currentTravelRequestId: String
            @JvmName("currentTravelRequestIdValue") get() = getCurrentTravelRequestId()

        // Process-wide mutable lists with no loading logic here; whatever fills them shares them
        // with every reader.
        var countryList: ArrayList<Country> = ArrayList()
        var categoryList: ArrayList<Category> = ArrayList()
        var sourceList: ArrayList<Source> = ArrayList()

        // Held only in memory, so it is lost when the process dies, while the three completion
        // flags reset in clearTravelingPrefs are kept in preferences.
        var currentTravelRequest: TravelRequest = TravelRequest()

        fun isGeofenceAdded(): Boolean {
            return instance.getBoolPrefs("UserIsGeoFenceAdded", false)
        }

        fun isSafetynetPassed(): Boolean {
            return instance.getBoolPrefs("IsSafetynetChecked", false)
        }

        fun setSafetynetPassed(passed: Boolean) {
            instance.setPref("IsSafetynetChecked", passed)
        }

        fun setGeofenceAdded(isAdded: Boolean) {
            instance.setPref("UserIsGeoFenceAdded", isAdded)
        }

        fun getCurrentTravelRequestId(): String {
            // A null requestId becomes an empty string, so callers never have to handle null.
            return currentTravelRequest.requestId?.let { it } ?: ""
        }

        // Resets the in-memory request and the three step-completion flags together, so a new
        // travel flow starts with no step marked done.
        fun clearTravelingPrefs() {
            currentTravelRequest = TravelRequest()

            instance.setPref("IsTravelInfoCompleted", false)
            instance.setPref("IsPersonalInfoCompleted", false)
            instance.setPref("IsConsentInfoCompleted", false)
        }
    }

    fun getDisplayImageOptions() = displayImageOptions

    fun getCurrentUser() = currentUser

    fun setCurrentUser(user: User?) {
        currentUser = user
    }

    val sessionAccessToken: String?
        @JvmName("sessionAccessTokenValue") get() = getSessionAccessToken()

    val savedUser: User?
        @JvmName("savedUserValue") get() = getSavedUser()

    val deviceRegistrationObservable: Single<BasicResponse<JSONObject>>?
        @JvmName("deviceRegistrationObservableValue") get() = getDeviceRegistrationObservable()

    val currentLanguageCode: String
        @JvmName("currentLanguageCodeValue") get() = getCurrentLanguageCode()

    val currentLanguageLabel: String
        @JvmName("currentLanguageLabelValue") get() = getCurrentLanguageLabel()

    /**
     * The getter and the read-only currentLanguageCode both resolve to the same stored preference,
     * and the setter writes it through setCurrentLanguage.
     */
    var currentLanguage: String
        get() = getCurrentLanguageCode()
        @JvmName("assignCurrentLanguage") set(language) = setCurrentLanguage(language)

    /**
     * The access token is read once here, so the Authorization header inside both option sets
     * keeps the token that was current at this call; the method has to run again after a new login
     * to pick up a new token.
     */
    fun initDisplayOptions() {
        displayImageOptions = DisplayImageOptions.Builder()
            .extraForDownloader(hashMapOf("Authorization" to "Bearer " + getSessionAccessToken()))
            .showImageOnLoading(R.drawable.stub_banner) // Image while Loading
            .showImageForEmptyUri(R.drawable.stub_banner) // empty URL Image
            .showImageOnFail(R.drawable.stub_banner) // Image Failed
            .cacheInMemory(true) // cache
            .cacheOnDisk(true) // cache
            .considerExifParams(true) // check image position metadata like rotation.
            .displayer(RoundedBitmapDisplayer(10)) // Corners
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
        displayImageOptionsCircular = DisplayImageOptions.Builder()
            .extraForDownloader(hashMapOf("Authorization" to "Bearer " + getSessionAccessToken()))
            .showImageOnLoading(R.drawable.circle_grey_light) // Image while Loading
            .showImageForEmptyUri(R.drawable.circle_grey_light) // empty URL Image
            .showImageOnFail(R.drawable.circle_grey_light) // Image Failed
            .cacheInMemory(true) // cache
            .cacheOnDisk(true) // cache
            .considerExifParams(true) // check image position metadata like rotation.
            .displayer(RoundedBitmapDisplayer(10)) // Corners
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()

        // The rounded options become the loader's defaults, so display calls that pass no options
        // get the banner placeholder; AuthDownloader is handed the context to perform downloads.
        val configuration = ImageLoaderConfiguration.Builder(applicationContext)
            .defaultDisplayImageOptions(displayImageOptions)
            .imageDownloader(AuthDownloader(applicationContext))
            .build()

        val imageLoader = ImageLoader.getInstance()
        imageLoader.init(configuration)
    }

    // WorkManager's start-up provider is not run by this host, so it starts on demand from here.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Firebase's init provider is not run by this host; where it ran, this returns its app.
        FirebaseApp.initializeApp(this)

        // Must come before the calls below and before any companion helper, since those reach
        // preferences through instance.
        instance = this
        // Restores the cached user from preferences at startup, so screens opened after a process
        // restart still see the signed-in user.
        currentUser = getSavedUser()
        initDisplayOptions()
        ApiManger.setUserAgent(
            "${getString(R.string.app_name)}/ 7.5-gms (ae.gov.dha.covid19; build:${android.os.Build.VERSION.RELEASE} ; Android:${Build.VERSION.CODENAME}), Device Model :  $deviceName"
        )

        AGConnectCrash.getInstance().enableCrashCollection(true);
        HiAnalyticsTools.enableLog();

        // The stored code defaults to "en", so the locale is skipped only when an empty code was
        // saved explicitly.
        if (getCurrentLanguageCode().isNotEmpty())
            LocaleUtil.setLocale(this, getCurrentLanguageCode())
    }

    /**
     * Each topic is subscribed at most once per install: its flag is set only inside the
     * completion lambda, so a topic whose callback never ran stays unflagged and is tried again on
     * the next call.
     */
    fun subscribeForTopics() {
        if (!getBoolPrefs("IsSubscribedToPress", false))
            VariantUtils.subscribeForTopics(Consts.TOPIC_PRESS, WeakReference(this)) {
                setPref("IsSubscribedToPress", true)
            }
        if (!getBoolPrefs("IsSubscribedToAnnouncements", false))
            VariantUtils.subscribeForTopics(Consts.TOPIC_ANNOUNCEMENTS, WeakReference(this)) {
                setPref("IsSubscribedToAnnouncements", true)
            }
        if (!getBoolPrefs("IsSubscribedToGlobalUpdates", false))
            VariantUtils.subscribeForTopics(Consts.TOPIC_GLOBAL_UPDATES, WeakReference(this)) {
                setPref("IsSubscribedToGlobalUpdates", true)
            }
    }

    /**
     * Has three outcomes: it returns null with no action when no UserId is stored; it returns an
     * unsubscribed Single for the caller to run when a push token is already stored; otherwise it
     * fetches a Firebase token in the background, saves it, subscribes to the registration itself
     * and still returns null at once.
     */
    fun getDeviceRegistrationObservable(): Single<BasicResponse<JSONObject>>? {
        val userId = getPrefs("UserId", "")
        // When no UniqueDeviceId is stored, a new random UUID is used for this call and is not
        // saved, so repeated calls can send different ids.
        val deviceUniqueId = getPrefs("UniqueDeviceId", UUID.randomUUID().toString())
        val deviceRegistrationToken = getPrefs(
            "DeviceRegistrationToken",
            ""
        )

        if (userId.isNotEmpty()) {
            if (deviceRegistrationToken.isNotEmpty()) {
                // The two literals are equal, so the condition always selects OSType.Android.
                return makeRequestObservable(
                    deviceUniqueId,
                    deviceRegistrationToken,
                    userId,
                    if ("GOOGLE" == "GOOGLE") OSType.Android else OSType.Huawei
                )
            } else {
                val instanceIdResult =
                    FirebaseInstanceId.getInstance()

                instanceIdResult.instanceId
                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult?> {
                        override fun onComplete(task: Task<InstanceIdResult?>) {
                            // A failed token fetch is only logged; no token is stored, so the next
                            // call takes this branch again.
                            if (!task.isSuccessful) {
                                Log.d("TAG", "getInstanceId failed" + task.exception)
                                return
                            }

                            val token: String? = task.result?.token ?: ""

                            if (token != null && token.isNotEmpty()) {
                                // The token is saved before registering, so later calls take the
                                // stored-token branch even if the registration request fails.
                                setPref("DeviceRegistrationToken", token)


                                makeRequestObservable(
                                    deviceUniqueId,
                                    token,
                                    userId,
                                    if ("GOOGLE" == "GOOGLE") OSType.Android else OSType.Huawei
                                )?.subscribe(
                                    {
                                        // IsDeviceRegistered is set only from this self-subscribed
                                        // path; when the stored-token branch returns a Single,
                                        // setting the flag is up to the caller.
                                        setPref("IsDeviceRegistered", true)
                                        Log.d("TAG", "Device Registered successfully")
                                    },
                                    {
                                        it.message?.let { it1 -> Log.d("TAG", it1) }
                                    }
                                )
                            }
                        }
                    })
            }
        }
        return null
    }

    /**
     * Follows the same three-way flow as getDeviceRegistrationObservable but gets its token from
     * HMS Push, and it also returns null whenever it has to fetch a token.
     */
    fun getHuaweiDeviceRegistrationObservable(): Single<BasicResponse<JSONObject>>? {
        val userId = getPrefs("UserId", "")
        val deviceUniqueId = getPrefs("UniqueDeviceId", UUID.randomUUID().toString())
        val deviceRegistrationToken = getPrefs(
            "DeviceRegistrationToken",
            ""
        )

        if (userId.isNotEmpty()) {
            if (deviceRegistrationToken.isNotEmpty()) {
                return makeRequestObservable(
                    deviceUniqueId,
                    deviceRegistrationToken,
                    userId,
                    if ("GOOGLE" == "GOOGLE") OSType.Android else OSType.Huawei
                )
            } else {
                // HmsInstanceId.getToken is a blocking call, so it runs on a new plain thread
                // instead of the caller's thread.
                object : Thread() {
                    override fun run() {
                        try {
                            // The app id is read from the AppGallery Connect configuration bundled
                            // with the app and passed to getToken together with the "HCM" scope.
                            val appId = AGConnectServicesConfig.fromContext(applicationContext).getString("client/app_id")

                            val pushToken = HmsInstanceId.getInstance(applicationContext).getToken(appId, "HCM")
                            // An empty token is ignored without logging, leaving
                            // DeviceRegistrationToken unset so that a later call tries again.
                            if (!TextUtils.isEmpty(pushToken)) {
                                setPref("DeviceRegistrationToken", pushToken)
                                Log.i("TAG", "get token:$pushToken")

                                makeRequestObservable(
                                    deviceUniqueId,
                                    pushToken,
                                    userId,
                                    if ("GOOGLE" == "GOOGLE") OSType.Android else OSType.Huawei
                                )?.subscribe(
                                    {
                                        setPref("IsDeviceRegistered", true)
                                        Log.d("TAG", "Device Registered successfully")
                                    },
                                    {
                                        it.message?.let { it1 ->
                                            Log.d("TAG", it1)
                                        }
                                    }
                                )
                            }
                        } catch (e: Exception) {
                            Log.i("TAG", "getToken failed, $e")
                        }
                    }
                }.start()
            }
        }
        return null
    }

    /**
     * Builds the registration body and returns a cold Single that does its work on the IO
     * scheduler and delivers results on the main thread; userId falls back to the cached user's
     * id, then to an empty string.
     */
    fun makeRequestObservable(
        deviceUniqueId: String,
        deviceRegistrationToken: String,
        userId: String? = currentUser?.id ?: "",
        osType: OSType = OSType.Android,
        model: String = BaseAppController.deviceName,
    ): Single<BasicResponse<JSONObject>> {
        // Keys are the field names the registration endpoints expect; os is the enum name in
        // lowercase, for example OSType.Android gives "android".
        val map = hashMapOf(
            "deviceID" to deviceUniqueId,
            "token" to deviceRegistrationToken,
            "os" to osType.name.lowercase(Locale.ENGLISH),
            "lang" to BaseActivity.CURRENT_LANG,
            "appVersion" to "7.5-gms",
            "deviceModel" to model,
            "osVersion" to android.os.Build.VERSION.RELEASE,
            "environment" to "1"
        )
        Log.d("TAG", "Device Token = $deviceRegistrationToken")

        // When the caller passes userId explicitly as null, the id is resolved again here from
        // currentUser, or is empty.
        var response = ApiManger.newRequest(
            UserApiService::class.java,
            instance.getSessionAccessToken()
        )
            .registerDevice(
                userId ?: currentUser?.id ?: "", map
            )

        // For OSType.Ble the device request is replaced by the wearable endpoint, so only the
        // wearable Single is returned, with the same body.
        if (osType == OSType.Ble)
            response = ApiManger.newRequest(
                UserApiService::class.java,
                instance.getSessionAccessToken()
            )
                .registerWearableDevice(
                    userId ?: currentUser?.id ?: "", map
                )

        return response
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Produces the common user body; os is resolved the same way as in device registration, so it
     * is always "android".
     */
    fun getUserRequestBody(
        fullName: String = "",
        phoneNumber: String,
        email: String,
    ): HashMap<String, String> {
        val osName = if("GOOGLE" == "GOOGLE")OSType.Android.name else OSType.Huawei.name
        return hashMapOf(
            "fullName" to fullName,
            "phone" to phoneNumber,
            "email" to email,
            "os" to osName.lowercase(Locale.ENGLISH)
        )
    }

    fun getCountriesLocations(mCallback: (ArrayList<CountryLocation>) -> Unit) {
        // Only the first call parses the raw file; after that the cached list is passed straight
        // to the callback.
        if (locations.isEmpty())
            // Parsing runs on the calling thread, so the list is filled before the callback runs.
            run {
                val s: String = FileUtils.readStringFromRawResFile(
                    resources,
                    R.raw.countries_locations
                )
                val array = JSONArray(s)
                for (i in 0 until array.length()) {
                    val `object` = array.getJSONObject(i)
                    // A new Gson instance is created for each array element, and each JSON object
                    // is mapped straight onto CountryLocation.
                    val weatherData = Gson().fromJson<CountryLocation>(
                        `object`.toString(),
                        CountryLocation::class.java
                    )
                    locations.add(weatherData)
                }
            }
        mCallback.invoke(locations)
    }

    fun getCurrentLanguageCode(): String {
        return PreferenceUtility.getPreference(this, "Covid19.prefs", "LanguageSelected", "en")
    }

    /**
     * Resolves the label through two parallel string arrays that must keep the same order: if the
     * stored code is at index 1 of array_languages_codes, index 1 of array_languages is returned.
     * The match is case-sensitive, and an empty string is returned when no code matches.
     */
    fun getCurrentLanguageLabel(): String {
        val currentLanguage: String = getCurrentLanguageCode()
        val languages = resources.getStringArray(R.array.array_languages)
        val languagesCodes = resources.getStringArray(R.array.array_languages_codes)
        languagesCodes.forEachIndexed { index, lang ->
            if (lang.equals(currentLanguage, false))
                return languages[index]
        }
        return ""
    }

    fun setCurrentLanguage(currentLanguage: String) {
        PreferenceUtility.setPreference(
            this,
            "Covid19.prefs",
            "LanguageSelected",
            currentLanguage
        )
    }

    fun setPref(key: String, value: String) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value)
    }

    /**
     * The list is stored as a string set, so order and duplicates are lost: ["a","a","b"] comes
     * back from getMutableSetPrefs as {"a","b"}.
     */
    fun setPref(key: String, value: ArrayList<String>) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value.toMutableSet())
    }

    fun setPref(key: String, value: Int) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value)
    }

    fun setPref(key: String, value: Long) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value)
    }

    fun setPref(key: String, value: Float) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value)
    }

    fun setPref(key: String, value: Boolean) {
        PreferenceUtility.setPreference(this, "Covid19.prefs", key, value)
    }

    fun getPrefs(key: String): String {
        return PreferenceUtility.getPreference(this, "Covid19.prefs", key)
    }

    fun getPrefs(key: String, defValue: String): String {
        return PreferenceUtility.getPreference(this, "Covid19.prefs", key, defValue)
    }

    fun getIntPrefs(key: String): Int {
        return PreferenceUtility.getIntPreference(this, "Covid19.prefs", key)
    }

    fun getLongPrefs(key: String): Long {
        return PreferenceUtility.getLongPreference(this, "Covid19.prefs", key)
    }

    fun getLongPrefs(key: String, defValue: Long): Long {
        return PreferenceUtility.getLongPreference(this, "Covid19.prefs", key, defValue)
    }

    fun getFloatPrefs(key: String, defValue: Float): Float {
        return PreferenceUtility.getFloatPreference(this, "Covid19.prefs", key, defValue)
    }

    fun getBoolPrefs(key: String, defValue: Boolean): Boolean {
        return PreferenceUtility.getBoolPreference(this, "Covid19.prefs", key, defValue)
    }

    fun getMutableSetPrefs(key: String): Set<String> {
        return PreferenceUtility.getMutableSetPreference(this, "Covid19.prefs", key)
    }

    /**
     * Private because only clearUserSession removes individual keys.
     */
    private fun removePrefs(key: String) {
        return PreferenceUtility.removePreferences(this, "Covid19.prefs", key)
    }

    /**
     * Prefers the in-memory user when it has a userDetail. Otherwise it rebuilds a User from the
     * stored keys whenever a UserId exists, caches it in currentUser and returns it. It returns
     * null when there is no cached user with details and no stored UserId.
     */
    fun getSavedUser(): User? {
        var user: User? = null
        if (currentUser != null && currentUser?.userDetail != null) {
            user = currentUser
        } else if (getPrefs("UserId", "")
                .isNotEmpty()
        ) {
            val gender = getPrefs("UserGender", "")
            val userNationality = getPrefs("UserNationality", "")
            val userNationalityCode = getPrefs("UserNationalityCode", "")
            val userVisaType = getPrefs("UserVisaType", "")
            val isDHATreatedApproval = getBoolPrefs("IsDHATreatedApproval", false)
            val isSecurityApproval = getBoolPrefs("IsSecurityApproval", false)
            val radius = getIntPrefs("radius")
            // Only one nationality is saved, so the rebuilt detail always carries a one-element
            // list.
            val nationalities = ArrayList<Nationality>().apply {
                add(Nationality(countryId = userNationality, countryCode = userNationalityCode))
            }
            val userDetail = UserDetail(
                gender = gender, nationality = nationalities, userVisaType = userVisaType
            )
            val patientInfo =
                PatientDetails(
                    isSecurityApproval = isSecurityApproval,
                    isDHATreatedApproval = isDHATreatedApproval,
                    radius = radius
                )
            // The two-argument getPrefs calls use an explicit "" default, while these calls depend
            // on the default of PreferenceUtility.getPreference.
            user = User(
                id = getPrefs("UserId"),
                email = getPrefs("UserEmail"),
                name = getPrefs("UserName"),
                phone = getPrefs("UserPhone"),
                isPhoneVerified = getBoolPrefs("IsUserPhoneApproved", false),
                isPatient = getBoolPrefs("IsUserPatient", false),
                userDetail = userDetail,
                patientInfo = patientInfo
            )

            currentUser = user
        }
        return user
    }

    /**
     * Token and user are optional and written separately, so one can be refreshed without the
     * other; a null argument leaves the stored values for that part untouched.
     */
    fun saveUserSession(token: String? = null, userInfo: User? = null) {
        token?.let {
            setPref("AccessTo ken", it)
        }

        userInfo?.let {
            currentUser = it

            // Nullable text fields are stored as empty strings, which getSavedUser reads back as
            // empty strings and not as null.
            setPref("UserId", it.id)
            setPref("UserEmail", it.email ?: "")
            setPref("UserName", it.name ?: "")
            setPref("UserPhone", it.phone ?: "")
            setPref("IsUserPatient", it.isPatient)

            // Detail and patient keys are written only when those parts are present, so values
            // from an earlier save stay if they are absent.
            it.userDetail?.let { it1 ->
                setPref("UserGender", it1.gender ?: "")
                // getSavedUser reads these back as the nationality's countryId and countryCode.
                setPref("UserNationality", it1.country.countryId)
                setPref("UserNationalityCode", it1.country.countryCode)
                setPref("UserVisaType", it1.userVisaType ?: "")
            }

            it.patientInfo?.let { it1 ->
                setPref("IsDHATreatedApproval", it1.isDHATreatedApproval)
                setPref("IsSecurityApproval", it1.isSecurityApproval)
                setPref("radius", it1.radius)
            }
        }
    }

    /**
     * Stores the id and model of the most recently created wearable in a separate preferences
     * file. An empty list returns at once, and a null list makes every step below a no-op. With
     * two devices created on different dates, the later one is sorted first and saved.
     */
    fun saveLastBLEDevice(wearableDevices: ArrayList<ActiveWearableDevice>?) {
        if (wearableDevices != null && wearableDevices.isEmpty()) return
        wearableDevices?.forEach {
            // Parses every createdAt string first, because the sort below orders by the parsed
            // date.
            it.createdAtDate = DateUtils.toDate(it.createdAt)
        }
        if (wearableDevices != null && wearableDevices.size > 1)
            wearableDevices.sortByDescending {
                it.createdAtDate
            }
        wearableDevices?.get(0)?.let {
            PreferenceUtility.setPreference(
                this,
                "covid19_ble.prefs",
                "MacAddress",
                it.deviceID
            )
            PreferenceUtility.setPreference(
                this,
                "covid19_ble.prefs",
                "DeviceModel",
                it.deviceModel
            )
        }
    }

    /**
     * Removes the session and per-user flags one key at a time, then resets the in-memory travel
     * request and its completion flags through clearTravelingPrefs.
     */
    internal fun clearUserSession() {
        removePrefs("UserId")
        removePrefs("UserEmail")
        removePrefs("UserName")
        removePrefs("UserPhone")
        removePrefs("IsUserPhoneApproved")
        removePrefs("HasHealthCardsSynced")
        removePrefs("IsSafetynetChecked")
        removePrefs("IsDeviceRegistered")
        removePrefs("RefreshToken")
        removePrefs("AccessTo ken")
        removePrefs("IsUserPatient")
        removePrefs("UserNationality")
        removePrefs("UserNationalityCode")
        removePrefs("HasUserRated")
        removePrefs("ShowSop")

        clearTravelingPrefs()
    }

    fun logoutUser(context: FragmentActivity? = null) {
        // Geofence and location teardown happen before currentUser is cleared, because the
        // geofence removal needs the user's id.
        currentUser?.let {
            if (isGeofenceAdded())
                GeofenceManager().removeGeofence(this, it.id)

            LocationManager.getInstance(this).stopLocationUpdates()
        }

        currentUser = null
        clearUserSession()

        // NEW_TASK is needed when starting an activity from the application context, and
        // CLEAR_TASK with CLEAR_TOP drops the existing back stack, so the user cannot navigate
        // back into signed-in screens.
        val intent = Intent(this, LandingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * All three are required: a user id, an access token and phone approval; a stored token
     * without a verified phone still counts as inactive.
     */
    fun isSessionActive(): Boolean {
        val userId = getPrefs("UserId")
        val accessToken = getPrefs("AccessTo ken")
        val isPhoneApproved = getBoolPrefs("IsUserPhoneApproved", false)

        return userId.isNotEmpty() && accessToken.isNotEmpty() && isPhoneApproved
    }

    fun getSessionAccessToken(): String? {
        val prefs = getPrefs("AccessTo ken")
        // An empty stored value is turned into null, so callers can tell a missing token apart
        // with a null check.
        return if (prefs.isEmpty()) null else prefs
    }

    /**
     * Returns true only when a running process named after the package reports foreground
     * importance, so the match holds only for the process whose name equals the package name.
     */
    fun isForeground(context: Context = applicationContext): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val list: MutableList<ActivityManager.RunningAppProcessInfo> =
            activityManager.runningAppProcesses
        val myPackageName = context.packageName
        var rti: ActivityManager.RunningAppProcessInfo
        val i: Iterator<*> = list.iterator()
        while (i.hasNext()) {
            rti = i.next() as ActivityManager.RunningAppProcessInfo
            if (rti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && myPackageName == rti.processName) {
                return true
            }
        }
        return false
    }
}
