/*
 * Process-wide singleton that keeps the signed-in user's session in one preferences file and
 * registers the device with the backend using a Firebase instance token. The typed setPref and
 * get*Prefs wrappers route every read and write through ShoppingAppConsts.APP_PREFS. The session
 * methods save, rebuild, check and clear the user from those keys, while currentUser caches the
 * user in memory. Registration reads the user id and a stored device token and builds the request
 * in makeRequestObservable, which attaches the session access token.
 */
package com.lorvolia.permit.shopping.app

import android.content.Context
import android.os.Build
import android.util.Log
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.core.BaseAppController
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Nationality
import com.lorvolia.base.domain.models.UserDetail
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.PreferenceUtility
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import com.lorvolia.permit.shopping.domain.models.User
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.UUID
import org.json.JSONObject

class ShoppingPermitAppController private constructor(
    val context: Context
) : BaseAppController() {

    /**
     * In-memory session user: rebuilt from preferences at construction, replaced by
     * saveUserSession and cleared by logoutUser.
     */
    var currentUser: User? = null

    init {
        // currentUser is still null here because its initializer runs first, so construction
        // always takes the preferences path of getSavedUser.
        currentUser = getSavedUser()
    }

    companion object {
        @Volatile
        private var sharedInstance: ShoppingPermitAppController? = null
        fun getInstance(): ShoppingPermitAppController {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both missed the first check from building two controllers. baseInstance must
            // already hold a Context, or the cast throws.
            val i = sharedInstance ?: synchronized(this) {
                sharedInstance ?: buildInstance(baseInstance as Context)
                    .also { sharedInstance = it }
            }
            return i
        }

        /**
         * JvmName keeps this getter from clashing on the JVM with getInstance(), which has the
         * same signature.
         */
        val instance: ShoppingPermitAppController @JvmName("instanceValue") get() = getInstance()

        private fun buildInstance(context: Context): ShoppingPermitAppController {
            Log.d("ShopApp", "Shop App Instance Created")
            return ShoppingPermitAppController(context)
        }
    }

    fun setPref(key: String, value: String) {
        PreferenceUtility.setPreference(
            context,
            ShoppingAppConsts.APP_PREFS, key, value)
    }

    /**
     * The list becomes a set before storing, so only distinct values are kept: ["a","b","a"] is
     * passed on as {a, b}.
     */
    fun setPref(key: String, value: ArrayList<String>) {
        PreferenceUtility.setPreference(
            context,
            ShoppingAppConsts.APP_PREFS, key, value.toMutableSet()
        )
    }

    fun setPref(key: String, value: Int) {
        PreferenceUtility.setPreference(
            context,
            ShoppingAppConsts.APP_PREFS, key, value
        )
    }
    fun setPref(key: String, value: Long) {
        PreferenceUtility.setPreference(
            context,
            ShoppingAppConsts.APP_PREFS, key, value
        )
    }

    fun setPref(key: String, value: Boolean) {
        PreferenceUtility.setPreference(
            context,
            ShoppingAppConsts.APP_PREFS, key, value
        )
    }

    fun getPrefs(key: String): String {
        return PreferenceUtility.getPreference(context, ShoppingAppConsts.APP_PREFS, key)
    }

    fun getPrefs(key: String, defValue: String): String {
        return PreferenceUtility.getPreference(context, ShoppingAppConsts.APP_PREFS, key, defValue)
    }

    fun getLongPrefs(key: String): Long {
        return PreferenceUtility.getLongPreference(context, ShoppingAppConsts.APP_PREFS, key)
    }

    fun getLongPrefs(key: String, defValue: Long): Long {
        return PreferenceUtility.getLongPreference(context, ShoppingAppConsts.APP_PREFS, key, defValue)
    }

    // Boolean
    fun getBoolPrefs(key: String, defValue: Boolean): Boolean {
        return PreferenceUtility.getBoolPreference(context, ShoppingAppConsts.APP_PREFS, key, defValue)
    }

    fun getMutableSetPrefs(key: String): MutableSet<String> {

        return PreferenceUtility.getMutableSetPreference(context, ShoppingAppConsts.APP_PREFS, key)
    }
    private fun removePrefs(key: String) {
        PreferenceUtility.removePreferences(context, ShoppingAppConsts.APP_PREFS, key)
    }

    /**
     * Returns the cached user only if it has detail. Otherwise it rebuilds a user from the saved
     * keys when a non-empty UserId is stored, caches it and returns it, or returns null. The saved
     * nationality id becomes a one-element list.
     */
    private fun getSavedUser(): User? {
        if(currentUser != null && currentUser!!.userDetail != null){
            return currentUser
        }else{
            val savedUserId = getPrefs("UserId", "")
            if(!savedUserId.isEmpty()){

                val gender = getPrefs("UserGender", "")
                val nationality = getPrefs("UserNationality", "")
                val visaType = getPrefs("UserVisaType", "")
                val occupation = getPrefs("UserOccupation", "")

                val userDetail = UserDetail(occupation = occupation,
                    userVisaType = visaType, gender = gender, nationality = listOf(Nationality(countryId = nationality)))

                currentUser = User(id = getPrefs("UserId"), name = getPrefs("UserName"), email = getPrefs("UserEmail"),
                    phone = getPrefs("UserPhone"), isPhoneVerified = getBoolPrefs("IsUserPhoneApproved", false), userDetail = userDetail)

                return currentUser
            }
        }

        return null
    }

    /**
     * Token and user are saved independently, so either can be passed alone. Only the user path
     * updates currentUser.
     */
    fun saveUserSession(token: String? = null, user: User? = null) {

        token?.let{
            setPref("AccessToken", it)
        }
        user?.let {
            currentUser = it
            setPref("UserId", it.id)
            setPref("UserEmail", it.email)
            setPref("UserName", it.name)
            setPref("UserPhone", it.phone)
            setPref("IsUserPhoneApproved", it.isPhoneVerified)
            // Occupation and nationality are written here for getSavedUser to read back.
            it.userDetail?.let { userDetail ->
                setPref("UserVisaType", userDetail.userVisaType?:"")
                // Like the visa type above, null detail fields are stored as empty strings. An
                // empty UserVisaType makes isSessionActive return false.
                setPref("UserGender", userDetail.gender?:"")
                setPref("UserOccupation", userDetail.occupation?:"")
                setPref("UserNationality", userDetail.country.countryId)
            }
        }

    }

    val userId: String get() {
        return getPrefs("UserId")
    }

    val userId_2: String get() = userId

    fun logoutUser(){
        currentUser = null
        clearUserSession()
    }

    /**
     * Removing IsDeviceRegistered makes the next checkIfDeviceIsRegistered call register the
     * device again.
     */
    private fun clearUserSession() {
        removePrefs("UserId")
        removePrefs("UserEmail")
        removePrefs("UserName")
        removePrefs("UserPhone")
        removePrefs("UserVisaType")
        removePrefs("IsDeviceRegistered")
        removePrefs("RefreshToken")
        removePrefs("AccessToken")
    }

    /**
     * All three values must be non-empty. For example, a user saved with a null visa type has
     * UserVisaType stored as "", so this returns false even when an access token is stored.
     */
    fun isSessionActive(): Boolean{
        val userId = getPrefs("UserId")
        val token = getPrefs("AccessToken")
        val recruiterType = getPrefs("UserVisaType", "")
        return  (userId. isNotEmpty() &&
                token.isNotEmpty() && recruiterType.isNotEmpty() )
    }

    /**
     * JvmName avoids a JVM clash between this property's getter and the isSessionActive()
     * function.
     */
    val isSessionActive: Boolean @JvmName("isSessionActiveValue") get() = isSessionActive()

    /**
     * Raw stored token, possibly empty. getSessionAccessToken maps an empty value to null instead.
     */
    val sessionAccessToken: String @JvmName("sessionAccessTokenValue") get() = getPrefs("AccessToken")

    fun getSessionAccessToken(): String? {
        val userToken = getPrefs("AccessToken")
        return if(userToken.isEmpty()) null else userToken
    }

    /**
     * Returns null unless a non-empty UserId is stored. With a stored device token, it returns the
     * request for the caller to subscribe to. Without one, it asks Firebase for the token, then
     * saves it, subscribes itself and sets IsDeviceRegistered on success. That path also returns
     * null, so the caller gets nothing to dispose.
     */
    fun getDeviceRegistrationObservable(): Single<BasicResponse<JSONObject>>?{
        val userId = getPrefs("UserId", "")
        // If no UniqueDeviceId is stored, a new random UUID serves as the device id for this call.
        val deviceUniqueId = getPrefs("UniqueDeviceId", UUID.randomUUID().toString())
        val deviceRegistrationToken = getPrefs("DeviceRegistrationToken", "")
        if(!userId.isEmpty()) {
            if (!deviceRegistrationToken.isEmpty()) {

                return makeRequestObservable(deviceUniqueId, deviceRegistrationToken, userId)
            } else {

                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.d("TAG", "getInstanceId failed" + task.exception)
                            return@OnCompleteListener
                        } else {
                            // A missing or empty token ends the callback without saving or sending
                            // anything.
                            val token = task.result?.token ?: ""
                            if (!token.isEmpty()) {
                                setPref("DeviceRegistrationToken", token)
                                val loginResponseObs = makeRequestObservable(deviceUniqueId, token, userId)
                                loginResponseObs?.let{ obs ->
                                    obs.subscribe(Consumer {
                                        setPref("IsDeviceRegistered", true)
                                        Log.d("TAG", "Device Registered successfully")
                                    }, Consumer {
                                        it.message?.let { msg -> Log.d("TAG", msg) }
                                    })
                                }
                            }
                        }
                    })
            }
        }
        return null
    }

    /**
     * Builds the registration request for the given device id, token and user id, attaching the
     * session access token, which is null when none is stored. The call is subscribed on the IO
     * scheduler and its result is delivered on the Android main thread.
     */
    fun makeRequestObservable(
        deviceUniqueId: String,
        deviceRegistrationToken: String,
        userId: String
    ): Single<BasicResponse<JSONObject>> {

        // appVersion, os and environment are fixed, lang follows BaseActivity's current language,
        // and the model and OS release come from the running device.
        val map = hashMapOf(
            "deviceID" to deviceUniqueId,
            "token" to deviceRegistrationToken,
            "os" to "android",
            "lang" to BaseActivity.CURRENT_LANG,
            "appVersion" to "1.0",
            "deviceModel" to getDeviceName(),
            "osVersion" to Build.VERSION.RELEASE,
            "environment" to "1"
        )

        return ApiManger.newRequest(ShoppingUserApiService::class.java, getInstance().getSessionAccessToken())
            .registerDevice(userId = userId, params = map)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }


}
