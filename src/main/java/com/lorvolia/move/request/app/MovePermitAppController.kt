/*
 * Holds the signed-in user and keeps the session, language and user fields in one
 * shared-preferences file. getInstance builds a single instance on first use from
 * BaseAppController.baseInstance, and buildInstance attaches a ConfigDataViewModel whose
 * repository receives the access token saved at that moment. Construction restores the user from
 * saved prefs, saveUserSession writes those prefs and logoutUser clears them. Device registration
 * reads the saved user id and push token, fetches a token from Firebase Instance ID when none is
 * saved, then posts device details through MoveUserApiService.
 */
package com.lorvolia.move.request.app

import android.content.Context
import android.os.Build
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Nationality
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.move.request.R
import com.lorvolia.move.request.data.remote.MoveUserApiService
import com.lorvolia.move.request.data.repos.ConfigDataRepository
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.base.domain.models.UserDetail
import com.lorvolia.move.request.presentation.viewmodels.ConfigDataViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import org.json.JSONObject

class MovePermitAppController private constructor(val context: Context) : BaseAppController(){

    companion object {

        /**
         * Volatile so the unlocked null check in getInstance sees an instance written by another
         * thread inside the synchronized block.
         */
        @Volatile
        private var sharedController: MovePermitAppController? = null

        /**
         * Double-checked locking: the fast path skips the lock once built, and the elvis inside
         * the lock re-checks so two racing threads still build only one instance.
         * BaseAppController.baseInstance must be set before the first call, or the !! throws.
         */
        fun getInstance(): MovePermitAppController {
            if (sharedController == null) {
                return synchronized(this) {
                    sharedController ?: buildInstance(BaseAppController.baseInstance!!).also {
                        sharedController = it
                    }
                }
            }
            return sharedController as MovePermitAppController
        }

        /**
         * The JVM getter for a property named instance would clash with getInstance(), so JvmName
         * renames it to instanceValue.
         */
        val instance: MovePermitAppController @JvmName("instanceValue") get() = getInstance()

        /**
         * getSessionAccessToken runs on the new instance inside apply, so the repository gets
         * whatever token is saved at build time, or null when none is saved.
         */
        private fun buildInstance(context: Context): MovePermitAppController {
            Log.d("MoveApp", "Move App Instance Created")
            return MovePermitAppController(context).apply {
                configDataViewModel = ConfigDataViewModel(
                    BaseAppController.baseInstance!!,
                    ConfigDataRepository(getSessionAccessToken())
                )
            }
        }
    }

    /**
     * Declared before the init block, so its null initializer runs first and the init assignment
     * is not overwritten.
     */
    var currentUser: User? = null
    var configDataViewModel: ConfigDataViewModel? = null

    init {
        currentUser = getSavedUser()
    }

    // ------------------------------------------ // User Setting & Localization -------------------------------------------

    fun getCurrentLanguageCode(): String? {
        // Falls back to "en" when no language has been saved.
        return PreferenceUtility.getPreference(
            context, "covid-19-move-request.prefs", "LanguageSelected",
            "en"
        )
    }

    /**
     * The two string arrays must be in the same order: the label at the index where the code
     * matches is returned, and "" is returned when the code is not in the codes array.
     */
    fun getCurrentLanguageLabel(): String {
        val languageCode = getCurrentLanguageCode()

        val languageLabels = context.resources.getStringArray(R.array.array_languages)
        val languageCodes = context.resources.getStringArray(R.array.array_languages_codes)

        val index = languageCodes.indexOfFirst { it == languageCode }
        if (index != -1) {
            return languageLabels[index]
        }

        return ""
    }

    fun setCurrentLanguage(currentLanguage: String) = PreferenceUtility.setPreference(
        context, "covid-19-move-request.prefs", "LanguageSelected", currentLanguage)

    // ---------------------------------- // SHARED PREF GETTERS & SETTERS ------------------------------------

    fun setPref(key: String, value: String) {
        PreferenceUtility.setPreference(context, "covid-19-move-request.prefs", key, value)
    }

    /**
     * Saved as a set, so order and duplicates are lost; for example, ["a","b","a"] reads back as a
     * two-element set.
     */
    fun setPref(key: String, value: ArrayList<String>) {
        PreferenceUtility.setPreference(context, "covid-19-move-request.prefs", key, value.toMutableSet())
    }

    fun setPref(key: String, value: Int) {
        PreferenceUtility.setPreference(context, "covid-19-move-request.prefs", key, value)
    }

    fun setPref(key: String, value: Long) {
        PreferenceUtility.setPreference(context, "covid-19-move-request.prefs", key, value)
    }

    fun setPref(key: String, value: Boolean) {
        PreferenceUtility.setPreference(context, "covid-19-move-request.prefs", key, value)
    }

    fun getPrefs(key: String): String {
        return PreferenceUtility.getPreference(context, "covid-19-move-request.prefs", key)
    }

    /**
     * The !! throws if the utility returns null even though a default was passed.
     */
    fun getPrefs(key: String, defValue: String): String {
        return PreferenceUtility.getPreference(
            context,
            "covid-19-move-request.prefs",
            key,
            defValue
        )!!
    }

    fun getLongPrefs(key: String): Long {
        return PreferenceUtility.getLongPreference(context, "covid-19-move-request.prefs", key)
    }

    fun getLongPrefs(key: String, defValue: Long): Long {
        return PreferenceUtility.getLongPreference(
            context,
            "covid-19-move-request.prefs",
            key,
            defValue
        )
    }

    fun getBoolPrefs(key: String, defValue: Boolean): Boolean {
        return PreferenceUtility.getBoolPreference(context, "covid-19-move-request.prefs", key, defValue)
    }

    fun getMutableSetPrefs(key: String): MutableSet<String> {
        return PreferenceUtility.getMutableSetPreference(
            context,
            "covid-19-move-request.prefs",
            key
        )
    }

    private fun removePrefs(key: String) {
        PreferenceUtility.removePreferences(context, "covid-19-move-request.prefs", key)
    }

    /**
     * Returns the cached user when it already has details; otherwise rebuilds one from prefs, with
     * the role fixed as "user" and the saved nationality wrapped as a one-element list.
     */
    private fun getSavedUser(): User? {

        if(currentUser?.userDetail != null) {
            return currentUser
        }

        // An empty id means there is no saved session, and the method returns null without
        // touching currentUser.
        val savedId = getPrefs("UserId", "")

        if(savedId.isNotEmpty()){
            val gender = getPrefs("UserGender", "")
            val nationality = getPrefs("UserNationality", "")
            val visa = getPrefs("UserVisaType", "")
            val occupation = getPrefs("UserOccupation", "")

            // Only occupation, visa type, gender and nationality are restored into UserDetail.
            // Every other detail field is null here.
            currentUser = User(
                getPrefs("UserId"),
                getPrefs("UserName"),
                getPrefs("UserEmail"),
                "user",
                getPrefs("UserPhone"),
                getBoolPrefs("IsUserPhoneApproved", false),
                UserDetail(
                    null, occupation, null, null,
                    null, visa, null, null,
                    null, null, null, null,
                    null, null, gender, null,
                    listOf(Nationality(countryId = nationality)), null
                )
            )

            return currentUser
        }

        return null
    }

    // ------------------------------------------- SESSION MANAGEMENT -------------------------------------------------

    fun saveUserSession(token: String? = null, user: User? = null) {

        token?.let {
            setPref("AccessToken", token)
        }

        user?.let {
            currentUser = user

            setPref("UserId", user.id)
            setPref("UserEmail", user.email)
            setPref("UserName", user.name)
            setPref("UserPhone", user.phone)
            setPref("IsUserPhoneApproved", user.isPhoneVerified)
            setPref("IsUserPatient", user.isPatient)

            val userDetail = user.userDetail
            // Null detail fields are saved as "", which getSavedUser and isSessionActive read as
            // missing.
            userDetail?.let {
                setPref("UserVisaType", userDetail.userVisaType ?: "")
                setPref("UserOccupation", userDetail.occupation ?: "")
                setPref("UserGender", userDetail.gender ?: "")
                setPref("UserNationality", userDetail.country.countryId)
            }
        }
    }

    /**
     * Clears the in-memory user and the view model's collections before removing the prefs.
     */
    fun logoutUser(){

        currentUser = null
        configDataViewModel?.clearCollections()

        clearUserSession()
    }

    /**
     * Only these keys are removed. UserGender, UserNationality, IsUserPhoneApproved,
     * IsUserPatient, UniqueDeviceId and DeviceRegistrationToken stay saved after logout.
     */
    private fun clearUserSession(){
        removePrefs("UserId")
        removePrefs("UserEmail")
        removePrefs("UserName")
        removePrefs("UserPhone")
        removePrefs("UserOccupation")
        removePrefs("UserVisaType")
        removePrefs("IsDeviceRegistered")
        removePrefs("RefreshToken")
        removePrefs("AccessToken")
    }

    /**
     * All three must be non-empty. For example, a saved id and token with an empty visa type
     * returns false, so a user saved without details counts as inactive.
     */
    fun isSessionActive(): Boolean {
        val activeUserID = getPrefs("UserId")
        val activeToken = getPrefs("AccessToken")
        val visaType = getPrefs("UserVisaType", "")

        return activeUserID.isNotEmpty() && activeToken.isNotEmpty()
                && visaType.isNotEmpty()
    }


    val sessionAccessToken: String? @JvmName("sessionAccessTokenValue") get() = getSessionAccessToken()

    /**
     * Turns the empty string that getPrefs returns for a missing key into null.
     */
    fun getSessionAccessToken(): String? {
        val token = getPrefs("AccessToken")
        if (token.isEmpty()) return null
        return token
    }

    fun getUserId_2(): String {
        return getPrefs("UserId")
    }

    // ------------------------------------ DEVICE REGISTRATION -------------------------------------------

    fun getDeviceRegistrationObservable(): Single<BasicResponse<JSONObject>>? {

        val activeUserID = getPrefs("UserId", "")
        // The random UUID is only a fallback and is not saved here, so each call made without a
        // stored UniqueDeviceId sends a different id.
        val defaultID = UUID.randomUUID().toString()
        val appInstanceUID = getPrefs("UniqueDeviceId", defaultID)
        val instanceToken = getPrefs("DeviceRegistrationToken", "")

        if(activeUserID.isNotEmpty()) {

            return if(instanceToken.isNotEmpty()){

                makeRequestObservable(appInstanceUID, instanceToken, activeUserID)

            } else {
                // The listener runs asynchronously after this method has already returned null.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.d(
                                "TAG",
                                "getInstanceId failed" + task.exception
                            )

                            return@OnCompleteListener
                        }

                        // Get new Instance ID token
                        val token = task.result?.token ?: ""
                        // An empty or missing token ends the attempt without saving anything or
                        // sending a request.
                        if (token.isNotEmpty()) {
                            setPref("DeviceRegistrationToken", token)

                            val oneObservable =
                                makeRequestObservable(
                                    appInstanceUID,
                                    token,
                                    activeUserID
                                )

                            // Success only sets IsDeviceRegistered; errors are only logged, so a
                            // failed attempt leaves the flag unset.
                            oneObservable?.subscribe({ response ->

                                setPref("IsDeviceRegistered", true)
                                Log.d("TAG", "Device Registered successfully")

                            }, { error ->
                                error.message?.let { Log.d("TAG", it) }
                            })
                        }
                    })

                null
            }
        }

        return null
    }

    /**
     * Builds the body sent to registerDevice; lang is read from BaseActivity.CURRENT_LANG at call
     * time.
     */
    fun makeRequestObservable(deviceUniqueId: String, deviceRegistrationToken: String, userId: String): Single<BasicResponse<JSONObject>>? {

        val deviceDetails = hashMapOf<String, String>(
            "deviceID" to deviceUniqueId,
            "token" to deviceRegistrationToken,
            "os" to "android", "lang" to BaseActivity.CURRENT_LANG,
            "appVersion" to "1.0",
            "deviceModel" to deviceName, "osVersion" to Build.VERSION.RELEASE, "environment" to "1"
        )

        Log.d("TAG", "Device Token received")

        // Passes the singleton's saved access token, which is null when none is saved.
        val apiClient = ApiManger.newRequest(MoveUserApiService::class.java, getInstance().getSessionAccessToken())
        // Subscribes on the io scheduler for the network call and delivers the result on the
        // Android main thread.
        return apiClient.registerDevice(userId = userId, params = deviceDetails)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
